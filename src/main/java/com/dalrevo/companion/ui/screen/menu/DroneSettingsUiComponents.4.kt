package com.dalrevo.companion.ui.screen.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.alertCritical
import com.dalrevo.companion.ui.components.theme.alertWarning
import com.dalrevo.companion.ui.screen.common.CustomRangeSlider
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import timber.log.Timber

@Composable
fun LowBatterySlider(menuViewModel: MenuViewModel, aircraftSettingsViewModel: AircraftSettingsViewModel) {
    // remember keeps one flow across recompositions, so collectAsState does not restart listening
    // on every redraw.
    val currDroneFlow = remember {
        // transformLatest cancels the previous aircraft's value stream when a new aircraft, or
        // null, arrives.
        listenAircraft(Application.rcLink).transformLatest {
            // the flight controller of the current aircraft, if any
            val subsystem = it?.filterIsInstance<FlightController>()?.firstOrNull()
            // With no aircraft or no flight controller, a single null is emitted, which keeps the
            // slider hidden.
            val ch: Flow<Float?> = when {
                it == null -> flow { emit(null) }
                subsystem == null -> flow { emit(null) }
                else -> it.flow.filter { value -> value.subsystem == subsystem }.map { value -> value.value as? Float }
            }

            emitAll(ch)
        }
    }
    // Stays null until the first value arrives.
    val batteryLevel by currDroneFlow.collectAsState(initial = null)

    val currDroneFlow2 = remember {
        listenAircraft(Application.rcLink).transformLatest {
            // the flight controller of the current aircraft, if any
            val subsystem = it?.filterIsInstance<FlightController>()?.firstOrNull()
            val ch: Flow<Float?> = when {
                it == null -> flow { emit(null) }
                subsystem == null -> flow { emit(null) }
                else -> it.flow.filter { value -> value.subsystem == subsystem }.map { value -> value.value as? Float }
            }

            emitAll(ch)
        }
    }
    val percentOfBatteryAlert by currDroneFlow2.collectAsState(initial = null)

    var needToNotify = true
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // While either value is still null, the `?: return` leaves the composable and no slider is
    // drawn. Values are fractions scaled to whole percent, e.g. 0.2 becomes 20.
    CustomRangeSlider(
        range = 10f..50f,
        valueRange = (percentOfBatteryAlert?.times(100)?.roundToInt() ?: return)..
                (batteryLevel?.times(100)?.roundToInt() ?: return),
        onValueChange = {
            aircraftSettingsViewModel.changeWarnBatteryLevel(it).observe(lifecycleOwner) { error ->
                if (error != null) {
                    Timber.e(error.localizedMessage)

                    // show the failure only once until its snackbar has a result
                    if (needToNotify) {
                        val snackbarText =
                            context.getString(R.string.low_battery_failed_enable_disable, error.message)
                        menuViewModel.notify(snackbarText).observe(lifecycleOwner) {
                            Timber.i(it.toString())
                            // Once the snackbar reports a result, a later failure may show again.
                            needToNotify = true
                        }
                        // Cleared right after showing, so further failures before that result add
                        // no more snackbars.
                        needToNotify = false
                    }
                }
            }
        },
        thumb1BackgroundColor = alertWarning,
        thumb2BackgroundColor = alertCritical,
        thumb1BorderColor = alertCritical,
        thumb2BorderColor = alertWarning,
    )
}
