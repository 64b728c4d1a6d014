package com.dalrevo.companion.ui.screen.menu.rtk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.screen.menu.MenuViewModel
import com.dalrevo.companion.ui.viewmodels.RtkViewModel

// Positioning section of the RTK menu: a title and description with an enable switch,
// wired to the RTK view model.
@Composable
private fun RtkPositioning(
    modifier: Modifier = Modifier,
    rtkViewModel: RtkViewModel = viewModel(),
    viewModel: MenuViewModel = viewModel()
) {
    // Collecting as state recomposes this section on every uiState emission.
    val rtkState = rtkViewModel.uiState.collectAsState()

    // Observers are tied to this owner, so each toggle's observer is removed once the owner is
    // destroyed.
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = stringResource(R.string.rtk_positioning),
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = stringResource(R.string.rtk_enable_description),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // The switch shows the view model's state, not a local one, so it flips only after
            // uiState emits the new positioningEnabled value.
            Switch(
                checked = rtkState.value.positioningEnabled,
                onCheckedChange = {
                    // The returned LiveData reports a failure of the switch request
                    rtkViewModel.switchPositionEnabled(it)
                        .observe(lifecycleOwner) { exception ->
                            exception?.let {
                                // A null value from the request's LiveData means no failure, so
                                // the handler runs only for a real exception.
                                viewModel.onException(context, exception)
                            }
                        }
                }
            )
        }
    }
}
