package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.utils.toPercentString
import com.dalrevo.facade.vehicle.subsystems.Battery
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

// Shows the battery index, power, voltage, temperature and current.
// Each value follows the connected remote controller's aircraft and is null while there is none.
@Composable
private fun BatteryCard(
    modifier: Modifier = Modifier,
    index: Int,
    battery: Battery,
) {
    // remember has no key, so this flow is built once and keeps the battery passed at first
    // composition. transformLatest cancels the previous inner collection whenever the controller
    // or its aircraft changes, restarting battery.current for the new one.
    val batteryCurrent = remember {
        Application.rcLink.rc
            .transformLatest { controller ->
                emitAll(
                    controller?.aircraft
                        ?.transformLatest { emitAll(battery.current) }
                        ?: flow<Int?> { emit(null) }
                )
            }
    }.collectAsState(null)

    // Same chain as the current, for temperature.
    val batteryTemperature = remember {
        Application.rcLink.rc
            .transformLatest { controller ->
                emitAll(
                    controller?.aircraft
                        ?.transformLatest { emitAll(battery.temperature) }
                        ?: flow<Float?> { emit(null) }
                )
            }
    }.collectAsState(null)

    // Same chain as the current, for charge percentage.
    val batteryCapacityPercent = remember {
        Application.rcLink.rc
            .transformLatest { controller ->
                emitAll(
                    controller?.aircraft
                        ?.transformLatest { emitAll(battery.remainingPowerLevel) }
                        ?: flow<Float?> { emit(null) }
                )
            }
    }.collectAsState(null)

    // Same chain as the current, for voltage.
    val batteryVoltage = remember {
        Application.rcLink.rc
            .transformLatest { controller ->
                emitAll(
                    controller?.aircraft
                        ?.transformLatest { emitAll(battery.voltage) }
                        ?: flow<Float?> { emit(null) }
                )
            }
    }.collectAsState(null)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // index is zero-based; the label shows it one-based, so index 0 reads as battery 1.
        Text(
            text = stringResource(R.string.battery_info_number, index + 1),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = stringResource(
                R.string.battery_info_power,
                batteryCapacityPercent.value.toPercentString()
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        // "--" stands in for any value that is still null.
        Text(
            text = stringResource(
                R.string.battery_info_voltage,
                batteryVoltage.value ?: "--"
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = stringResource(
                R.string.battery_info_temperature,
                batteryTemperature.value ?: "--"
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = stringResource(
                R.string.battery_info_current,
                batteryCurrent.value ?: "--"
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
