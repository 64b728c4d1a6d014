package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope

// Shows the stored UGCS login credentials with their description,
// the saved login and a clear action.
@Composable
fun UgcsCredentials(
    modifier: Modifier = Modifier
) {
    val scope = currentKoinScope()
    // The manager is resolved once per Koin scope instead of on every recomposition.
    val manager = remember(null, scope) {
        scope.get<IUcsHciFacade.CredentialsManager>()
    }

    // DEFAULT is shown until the flow first emits.
    val credentials by manager.activeCredentials.collectAsState(IUcsHciFacade.Credentials.DEFAULT)
    val coroutineScope = rememberCoroutineScope()

    // The caller's modifier comes first, and full width is always added after it.
    Column(
        modifier = modifier.then(Modifier.fillMaxWidth())
    ) {
        GroupTitle(text = stringResource(R.string.ugcs_login_credential))
        Text(
            stringResource(R.string.stored_user_credentials_description),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        // A blank login counts as no saved credentials
        val login = credentials.login.ifBlank { null }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = login ?: stringResource(R.string.no_saved_credentials),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // Clear appears only when there is a non-blank login to remove.
            if (login != null) {
                Text(
                    text = stringResource(R.string.clear),
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .clickable {
                            // The click handler itself changes no state. The row switches back to
                            // the placeholder only when activeCredentials emits the cleared value.
                            // The launch belongs to the composition scope, so removal is cancelled
                            // if this composable leaves the screen first.
                            coroutineScope.launch {
                                manager.removeStored()
                            }
                        },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

    }
}
