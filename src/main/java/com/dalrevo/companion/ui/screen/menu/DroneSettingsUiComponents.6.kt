package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.CompactParameter
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import java.util.Locale

// Upward distance row: the connection state, the obstacle warning and braking
// distances, and the toggle that enables upward avoidance.
@Composable
fun UpwardDistance(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
    enabled: Boolean
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Starts false until the link emits, so the change action stays inert before the first
    // controller state arrives.
    val aircraftConnected by remember {
        KoinJavaComponent.get<RcLink>(RcLink::class.java).rc.map { it != null }
    }.collectAsState(false)
    
    // Each flow is wrapped in remember so recomposition does not rebuild it and restart
    // collection; transformLatest cancels the previous aircraft's flow when a new aircraft or null
    // arrives.
    val upwardEnabled by remember {
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                // Falls back to a single null value when there is no aircraft or no obstacle avoidance subsystem
                val source = aircraft?.let {
                    val attr = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                    if (attr == null) flow<Boolean?> { emit(null) } else obstacleEnabledFlow(it.flow, attr)
                } ?: flow<Boolean?> { emit(null) }
                emitAll(source)
            }
    }.collectAsState(null)
    // Null means no aircraft or no obstacle avoidance subsystem, and is shown as "-".
    val upwardWarning by remember {
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                val source = aircraft?.let {
                    val attr = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                    if (attr == null) flow<Double?> { emit(null) } else obstacleWarningFlow(it.flow, attr)
                } ?: flow<Double?> { emit(null) }
                emitAll(source)
            }
    }.collectAsState(null)
    val upwardBraking by remember {
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                val source = aircraft?.let {
                    val attr = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                    if (attr == null) flow<Double?> { emit(null) } else obstacleBrakingFlow(it.flow, attr)
                } ?: flow<Double?> { emit(null) }
                emitAll(source)
            }
    }.collectAsState(null)

    CompactParameter(
        modifier = Modifier.fillMaxWidth(),
        title = stringResource(R.string.upward_distance)
    ) { modifier ->
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Locale.UK keeps a point as the decimal separator whatever the device locale, e.g.
            // 12.46 becomes "12.5".
            val warningStr = upwardWarning
                ?.let { String.format(Locale.UK, "%.1f", it) }
                ?: "-"

            val brakingStr = upwardBraking?.let {
                String.format(Locale.UK, "%.1f", it)
            } ?: "-"

            // Braking distance comes first, then warning distance, each in a fixed 50 dp column so
            // the row does not shift as values change.
            Text(
                text = "$brakingStr m",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.width(50.dp)
            )

            Text(
                text = "$warningStr m",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.width(50.dp)
            )

            Text(
                text = stringResource(R.string.change),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.tertiary,
                modifier = Modifier.clickable {
                    // Taps while no controller is connected are ignored, so the orientation editor
                    // never opens without one.
                    if (aircraftConnected) {
                        orientationState.value = AircraftSettingsViewModel.AvoidanceOrientation.Upward
                    }
                }
            )

            // Checked follows the aircraft's reported value rather than the tap, so the switch
            // moves only once the flow emits the new state; it stays disabled while that value is
            // unknown.
            Switch(
                checked = upwardEnabled == true,
                onCheckedChange = { isChecked ->
                    coroutineScope.launch {
                        // Launched in the composition scope, so the request is cancelled if this
                        // row leaves the composition.
                        setUpwardEnabled(menuViewModel, isChecked, aircraftSettingsViewModel, context)
                    }
                },
                enabled = enabled && upwardEnabled != null
            )
        }
    }
}
