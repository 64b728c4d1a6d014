package com.dalrevo.companion.ui.screen.menu.rtk

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.screen.menu.MenuViewModel
import com.dalrevo.companion.ui.viewmodels.RtkUIState
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import timber.log.Timber

@Composable
private fun RtkPositioning(
    model: RtkViewModel,
    modelMenu: MenuViewModel = viewModel(),
    modifier: Modifier
) {
    val state: State<RtkUIState> = model.uiState.collectAsState()
    val owner: LifecycleOwner = LocalLifecycleOwner.current
    val context: Context = LocalContext.current

    // Reports a failed toggle of RTK positioning to the user
    val handleError: (Throwable?) -> Unit = { error ->
        error?.let {
            Timber.e(it.localizedMessage)

            // The action named here is the opposite of the positioning state at the moment the
            // error is handled, so a state still showing enabled means disabling failed.
            val effect = if (state.value.positioningEnabled) context.getString(R.string.disable_text) else context.getString(R.string.enable_text)

            modelMenu.notify(
                context.getString(
                    R.string.failed_enable_disable_rtk,
                    effect,
                    it.localizedMessage
                )
            ).observe(owner) {
                Timber.i(it.toString())
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.rtk_positioning),
                style = MaterialTheme.typography.bodyLarge
            )
            // The switch position comes only from uiState, not from the tap, so it moves only when
            // the model updates positioningEnabled.
            Switch(
                checked = state.value.positioningEnabled,
                onCheckedChange = {
                    model.switchRtkPosition(it) {
                        // Here it is the error from the model callback, shadowing the Boolean
                        // checked value.
                        handleError(it)
                    }
                }
            )
        }
    }
}

@Preview
@Composable
fun PreviewRtkPositioning() {
}

@Composable
private fun RtkMaintainAccuracy(
    modifier: Modifier = Modifier,
    model: RtkViewModel,
    modelMenu: MenuViewModel = viewModel()
) {
    val state: State<RtkUIState> = model.uiState.collectAsState()
    val owner: LifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = stringResource(R.string.maintain_accuracy),
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = stringResource(R.string.maintanancy_description),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // This switch reads and sets disconnectAfterTimeOutEnabled through
            // switchMaintainAccuracy.
            Switch(
                checked = state.value.disconnectAfterTimeOutEnabled,
                onCheckedChange = {
                    model.switchMaintainAccuracy(it) {
                        // A null error means the switch succeeded, so nothing is logged or shown.
                        it?.let {
                            Timber.e(it.localizedMessage)

                            // Unlike the positioning switch, this message takes no enable or
                            // disable word, only the error text.
                            modelMenu.notify(
                                context.getString(
                                    R.string.failed_enable_disable_rtk_ntrip_status,
                                    it.localizedMessage
                                )
                            ).observe(owner) {
                                Timber.i(it.toString())
                            }
                        }
                    }
                }
            )
        }
    }
}

@Preview
@Composable
fun PreviewRtkMaintainAccuracy() {
}
