package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.ui.common.BatteryIcon
import com.dalrevo.companion.utils.toPercentString
import com.dalrevo.facade.vehicle.subsystems.Battery
import kotlin.math.roundToInt

// Battery status: icon, charge percentage and voltage; nothing is drawn until a charge level is known.
@Composable
private fun BatteryStatus(
    modifier: Modifier = Modifier,
    battery: Battery,
    inverted: Boolean = false
) {
    // remember keeps the same flow across recompositions, so collectAsState keeps one collection
    // running instead of starting a new one each time; null means no value has arrived yet.
    val batteryPowerLevelState = remember { battery.remainingPowerLevel }.collectAsState(initial = null)
    val batteryVoltageState = remember { battery.voltage }.collectAsState(initial = null)

    val tintColor = if (inverted) Color.White else MaterialTheme.colorScheme.onSurface

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val batteryPowerLevel = batteryPowerLevelState.value
        if (batteryPowerLevel != null) {
            // Level is scaled to a whole percent for the icon, e.g. 0.876 * 100 = 87.6, which
            // rounds to 88.
            BatteryIcon(
                level = (batteryPowerLevel * 100).roundToInt(),
                tint = tintColor,
                size = 32.dp
            )
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "${batteryPowerLevel.toPercentString()}%",
                    color = tintColor,
                    style = MaterialTheme.typography.bodySmall
                )

                // Voltage is collected separately from the level, so it can still be null here; it
                // shows "--" until known, otherwise two decimals, e.g. 12.3 shows "12.30 V".
                val voltage = batteryVoltageState.value
                Text(
                    text = String.format("%s V", if (voltage != null) String.format("%.2f", voltage) else "--"),
                    color = tintColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
