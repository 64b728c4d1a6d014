package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.companion.ui.components.theme.alertCritical
import com.dalrevo.companion.ui.components.theme.alertWarning
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.companion.utils.toPercentString
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest

@OptIn(ExperimentalCoroutinesApi::class)
@Composable
fun Battery(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel
) {
    // transformLatest cancels the previous aircraft's level subscription whenever a new aircraft
    // value arrives, so a swapped or lost aircraft never keeps feeding its old threshold. Only the
    // first FlightController found is read.
    fun lowBatteryFlow(): Flow<Float> {
        return listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                val fc = aircraft?.filterIsInstance<FlightController>()?.firstOrNull()
                // NaN, not null, means no aircraft or no flight controller; null only appears
                // before the first emission.
                if (aircraft == null || fc == null) {
                    emit(Float.NaN)
                    return@transformLatest
                }
                val subsystemFlow = aircraft.flow.subsystemLevelFlow(fc)
                emitAll(subsystemFlow.lowBatteryLevelFlow())
            }
    }

    // Same structure as lowBatteryFlow but reads the critical level; each flow subscribes to
    // listenAircraft on its own.
    fun criticalBatteryFlow(): Flow<Float> {
        return listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                val fc = aircraft?.filterIsInstance<FlightController>()?.firstOrNull()
                if (aircraft == null || fc == null) {
                    emit(Float.NaN)
                    return@transformLatest
                }
                val subsystemFlow = aircraft.flow.subsystemLevelFlow(fc)
                emitAll(subsystemFlow.criticalBatteryLevelFlow())
            }
    }

    // remember keeps one flow instance across recompositions, so the aircraft is not resubscribed
    // on every redraw. The initial null is shown until the first value arrives.
    val lowBattery by remember { lowBatteryFlow() }.collectAsState(null)
    val criticalBattery by remember { criticalBatteryFlow() }.collectAsState(null)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GroupTitle(
            Modifier.fillMaxWidth(),
            stringResource(R.string.battery)
        )
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Critical level is shown first, at the left, with the low level at the right.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(R.string.critically_low_battery_info, criticalBattery.toPercentString()),
                        style = MaterialTheme.typography.bodyMedium,
                        color = alertCritical
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(R.string.low_battery_info, lowBattery.toPercentString()),
                        style = MaterialTheme.typography.bodyMedium,
                        color = alertWarning
                    )
                }
            }
            LowBatterySlider(menuViewModel, aircraftSettingsViewModel)
        }
    }
}
