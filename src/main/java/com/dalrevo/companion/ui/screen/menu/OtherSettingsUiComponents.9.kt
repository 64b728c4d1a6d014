package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.Label
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

@Composable
private fun AutoSimulatorEnabled(
    viewModel: MenuViewModel,
    configViewModel: AircraftSettingsViewModel = koinViewModel()
) {
    // Each toggle adds an observer bound to this owner; these observers are dropped only when the
    // owner is destroyed.
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // The switch shows this collected state, not the tapped value, so it flips only when the view
    // model's flow emits the new setting.
    val autoSimulatorEnabled = configViewModel.autoSimulatorEnabled.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(
            text = stringResource(id = R.string.auto_enabling_simulator)
        )

        ExperimentalFeatureSwitch(
            enabled = autoSimulatorEnabled.value,
            onCheckedChange = {
                configViewModel.setAutoSimulatorEnabled(it).observe(lifecycleOwner) { e ->
                    if (e != null) {
                        // A non-null value from the save observer is an error; a null value means
                        // nothing is shown.
                        val message = context.getString(R.string.cannot_save_parameter, e.localizedMessage)
                        // The notification's result is only logged, and the failure is also logged
                        // as an error below.
                        viewModel.notify(message).observe(lifecycleOwner) { Timber.i(it.toString()) }
                        Timber.e(message)
                    }
                }
            }
        )
    }
}

@Composable
private fun AllowToManageSimulatorFromUgcs(
    viewModel: MenuViewModel,
    configViewModel: AircraftSettingsViewModel = koinViewModel()
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // As above, the switch follows this state rather than the tap.
    val allowToManageEnabledSimulatorFromUgcs = configViewModel.allowToManageSimulatorFromUgcs.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(
            text = stringResource(id = R.string.allow_to_manage_simulator_from_ugcs)
        )

        ExperimentalFeatureSwitch(
            enabled = allowToManageEnabledSimulatorFromUgcs.value,
            onCheckedChange = {
                configViewModel.allowToManageSimulatorFromUgcs(it).observe(lifecycleOwner) { e ->
                    if (e != null) {
                        // A non-null value means the save failed and is reported to the user.
                        val message = context.getString(R.string.cannot_save_parameter, e.localizedMessage)
                        viewModel.notify(message).observe(lifecycleOwner) { Timber.i(it.toString()) }
                        Timber.e(message)
                    }
                }
            },
            description = stringResource(R.string.restart_app)
        )
    }
}
