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
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel.AvoidanceOrientation
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import java.util.Locale

// Shows the horizontal warning and braking distances of the obstacle avoidance subsystem,
// a button to switch the orientation to horizontal and a switch to enable the avoidance.
@Composable
fun HorizontalDistance(
        menuViewModel: MenuViewModel,
        aircraftSettingsViewModel: AircraftSettingsViewModel,
        orientationState: MutableState<AvoidanceOrientation>,
        enabled: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The flow is remembered so recomposition does not restart collection; it is true whenever an
    // rc is present.
    val aircraftConnected by
            remember { KoinJavaComponent.get<RcLink>(RcLink::class.java).rc.map { it != null } }
                    .collectAsState(initial = false)

    // Each value is null while no aircraft or no obstacle avoidance subsystem is available.
    val isHorizontalEnabled by
            remember {
                        // transformLatest cancels the previous aircraft's value flow when a new
                        // aircraft (or null) arrives, so values from a disconnected aircraft never
                        // reach this state.
                        Application.rcLink.listenAircraft().transformLatest { aircraft ->
                            val values: Flow<Boolean?> =
                                    aircraft?.let {
                                        // Only the first ObstacleAvoidance subsystem of the
                                        // aircraft is read; any others are ignored.
                                        val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                                        if (subsystem == null) flow { emit(null) }
                                        else
                                                it.flow
                                                        .filter { value -> value.field == subsystem.horizontalEnabled }
                                                        .map { value -> value.value as? Boolean }
                                    } ?: flow { emit(null) }
                            // emitAll keeps collecting the aircraft's values until a newer
                            // aircraft emission cancels it.
                            emitAll(values)
                        }
                    }
                    .collectAsState(initial = null)

    val horizontalWarningDistance by
            remember {
                        Application.rcLink.listenAircraft().transformLatest { aircraft ->
                            val values: Flow<Double?> =
                                    aircraft?.let {
                                        // A value that is not a Double is mapped to null and so
                                        // displays as "-".
                                        val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                                        if (subsystem == null) flow { emit(null) }
                                        else
                                                it.flow
                                                        .filter { value -> value.field == subsystem.horizontalWarningDistance }
                                                        .map { value -> value.value as? Double }
                                    } ?: flow { emit(null) }
                            emitAll(values)
                        }
                    }
                    .collectAsState(initial = null)

    val horizontalBrakingDistance by
            remember {
                        Application.rcLink.listenAircraft().transformLatest { aircraft ->
                            val values: Flow<Double?> =
                                    aircraft?.let {
                                        val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                                        if (subsystem == null) flow { emit(null) }
                                        else
                                                it.flow
                                                        .filter { value -> value.field == subsystem.horizontalBrakingDistance }
                                                        .map { value -> value.value as? Double }
                                    } ?: flow { emit(null) }
                            emitAll(values)
                        }
                    }
                    .collectAsState(initial = null)

    // The row lays out both distances, the change action and the switch spread across the
    // available width.
    CompactParameter(
            modifier = Modifier.fillMaxWidth(),
            title = stringResource(R.string.horizontal_distance),
    ) { modifier ->
        Row(
                modifier = modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Locale.UK keeps a dot as the decimal separator whatever the device locale, e.g.
            // 3.14159 becomes "3.1", and a null distance shows as "-".
            val warningDistanceText =
                    horizontalWarningDistance?.let { String.format(Locale.UK, "%.1f", it) } ?: "-"

            val brakingDistanceText =
                    horizontalBrakingDistance?.let { String.format(Locale.UK, "%.1f", it) } ?: "-"

            // Braking distance is placed before warning distance in the row.
            Text(
                    modifier = Modifier.width(50.dp),
                    text = "$brakingDistanceText m",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
            )
            Text(
                    modifier = Modifier.width(50.dp),
                    text = "$warningDistanceText m",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
            )
            // Taps are ignored while no rc is connected, so the orientation only changes with a
            // link present.
            Text(
                    modifier =
                            Modifier.clickable(
                                    onClick = {
                                        if (aircraftConnected)
                                                orientationState.value = AvoidanceOrientation.Horizontal
                                    }
                            ),
                    text = stringResource(R.string.change),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelLarge,
            )
            // The switch stays disabled while the value is unknown, and shows as off unless the
            // aircraft reports true.
            Switch(
                    checked = isHorizontalEnabled == true,
                    enabled = enabled && isHorizontalEnabled != null,
                    onCheckedChange = { enabled ->
                        scope.launch {
                            // A null result ends the launch with no further action; only an
                            // explicit false closes the drone details.
                            val result =
                                    aircraftSettingsViewModel.handleCommand(R.string.drone_settings_brake, context) {
                                        setObstacleEnabled(enabled)
                                    } ?: return@launch
                            if (!result) {
                                menuViewModel.closeDroneDetails()
                            }
                        }
                    },
            )
        }
    }
}
