package com.dalrevo.companion.ui.screen.menu.rtk

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.AlertCritical
import com.dalrevo.companion.ui.components.theme.AlertOk
import com.dalrevo.companion.ui.components.theme.AlertWarning
import com.dalrevo.companion.ui.state.RtkDisplayState
import com.dalrevo.companion.ui.state.RtkUIState
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

@Composable
private fun RtkStatus(
    modifier: Modifier = Modifier,
    model: RtkViewModel,
) {
    val uiState by model.uiState.collectAsState()
    val displayState = uiState.displayState
    val context = LocalContext.current

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = stringResource(R.string.rtk_status),
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = displayState.getText(context),
            color = when (displayState) {
                RtkDisplayState.Connected -> AlertOk
                RtkDisplayState.ConnectedDataNotInUse -> AlertWarning
                is RtkDisplayState.NotConnected -> AlertCritical
                RtkDisplayState.Disabled -> MaterialTheme.colorScheme.onSurfaceVariant
            }
        )
    }
}

// Scrolls a focused input field into view.
@OptIn(ExperimentalFoundationApi::class)
private fun bringIntoViewOnFocus(
    scope: CoroutineScope,
    requester: BringIntoViewRequester,
    event: FocusState,
) {
    // Only gaining focus scrolls; bringIntoView suspends, hence the launch.
    if (event.isFocused) {
        scope.launch {
            requester.bringIntoView()
        }
    }
}

// Saves the NTRIP settings and shows a failure toast while the dialog is open.
private fun saveNtripSettings(
    model: RtkViewModel,
    owner: LifecycleOwner,
    context: Context,
    state: State<RtkUIState>,
) {
    val data = model.saveNtripSettings()
    // The observer lives as long as the owner, and each call adds another one. A null value means
    // no error and is ignored.
    data.observe(owner) { e ->
        if (e != null) {
            Timber.e(e)
            // localizedMessage may be null, so this falls back to the message without a parameter.
            val string: String = if (e.localizedMessage != null) {
                context.getString(R.string.connection_custom_network_failed_with_param, e.localizedMessage)
            } else {
                context.getString(R.string.connection_custom_network_failed)
            }
            // Reads the state when the result arrives, not when the save began, so the toast is
            // skipped if the dialog has closed by then. This is why the State holder is passed in
            // rather than its value.
            if (state.value.showNtripSettingsDialog) {
                Toast.makeText(context, string, Toast.LENGTH_SHORT).show()
            }
            if (e.message.equals("Parameters are invalid!")) {
                return@observe
            }
        }
    }
}
