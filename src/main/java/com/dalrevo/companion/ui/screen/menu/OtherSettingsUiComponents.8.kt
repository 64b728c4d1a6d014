package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.Label
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

// Simulator mode toggle of the menu: shows the current mode and switches it
// using the simulator latitude and longitude from the settings model.
@Composable
private fun EnableSimulator(
    model: MenuViewModel,
    settingsModel: AircraftSettingsViewModel = koinViewModel()
) {
    // Follows the flight controller of the current aircraft; emits null while there is none.
    val enabled = remember {
        // transformLatest cancels the previous aircraft's inner flow when a new aircraft arrives,
        // so a replaced aircraft's values never reach the switch.
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                if (aircraft != null) {
                    val subsystem = aircraft
                        .filterIsInstance<FlightController>()
                        .firstOrNull()
                    if (subsystem == null) {
                        // Null resets the switch to off instead of keeping the last aircraft's
                        // state.
                        emitAll(flow<Boolean?> { emit(null) })
                    } else {
                        // Only the first flight controller is followed. Values that are not
                        // Boolean map to null, which the switch shows as off.
                        emitAll(
                            aircraft.flow
                                .filter { it.subsystem == subsystem }
                                .map { it.value as? Boolean }
                        )
                    }
                } else {
                    emitAll(flow<Boolean?> { emit(null) })
                }
            }
    }.collectAsState(null)

    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // The callback reads these State objects when the switch is clicked, so it always sees the
    // current text without being re-created on each edit.
    val geoPointLatitude = settingsModel.simulatorLatitude.collectAsState()
    val geoPointLongitude = settingsModel.simulatorLongitude.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text = stringResource(R.string.other_settings_enable_simulator_mode))
        // Only a confirmed true shows as checked; null while no aircraft or controller is present
        // shows unchecked.
        ExperimentalFeatureSwitch(
            enabled.value == true,
            onCheckedChange = remember(
                settingsModel,
                geoPointLatitude,
                geoPointLongitude,
                lifecycleOwner,
                context,
                model
            ) {
                { mode ->
                    val latitude = geoPointLatitude.value.toDoubleOrNull()
                    // Text that does not parse as a number is passed as null.
                    val longitude = geoPointLongitude.value.toDoubleOrNull()
                    settingsModel.changeSimulatorMode(mode, latitude, longitude).observe(
                        lifecycleOwner
                    ) { t ->
                        t?.let {
                            var text =
                                context.getString(R.string.cannot_turn_off_simulator_mode, it.localizedMessage)
                            // The message follows the requested mode: turning on failed versus
                            // turning off failed.
                            if (mode) {
                                text = context.getString(R.string.cannot_turn_on_simulator_mode, it.localizedMessage)
                            }
                            // The notification result is only logged.
                            model.notify(text).observe(lifecycleOwner) { result ->
                                Timber.i(result.toString())
                            }
                            Timber.e(text)
                        }
                    }
                }
            }
        )
    }
}
