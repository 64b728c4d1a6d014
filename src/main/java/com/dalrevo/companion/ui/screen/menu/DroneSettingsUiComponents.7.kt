package com.dalrevo.companion.ui.screen.menu

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.dalrevo.companion.BuildConfig
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import java.util.Locale

// Row with the downward obstacle distances, a "change" action and the downward avoidance switch.
@Composable
fun DownwardDistance(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
    linkConnected: Boolean,
    hidden: Boolean
) {
    // Returning before any remember call means the flows below are dropped while hidden and
    // rebuilt from their initial values when shown again.
    if (hidden) {
        return
    }
    val context = LocalContext.current
    // Launched writes are cancelled when this composable leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // True only while RcLink exposes a non-null rc. It starts false, so "change" does nothing
    // until the first emission.
    val commandExecutorState by remember {
        KoinJavaComponent.get(RcLink::class.java)
            .rc
            .map { it != null }
    }
        .collectAsState(initial = false)
    // Each state follows the current aircraft and reads one value of its obstacle avoidance subsystem
    val obstacleAvoidance by remember {
        // transformLatest cancels collection from the previous aircraft when the aircraft changes.
        // No aircraft, or no ObstacleAvoidance subsystem, yields a single null, which disables the
        // switch.
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            val values = aircraft?.let {
                val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                if (subsystem == null) {
                    flow<Boolean?> { emit(null) }
                } else {
                    // Only updates for this subsystem's field pass. A value that is not a Boolean
                    // maps to null.
                    aircraft.flow
                        .filter { value -> value.field == subsystem.downwardAvoidanceEnabled }
                        .map { value -> value.value as? Boolean }
                }
            } ?: flow<Boolean?> { emit(null) }
            emitAll(values)
        }
    }.collectAsState(initial = null)
    // Same pattern as above, reading the obstacle distance as a Double. Non-Double values become
    // null.
    val obstacleDistance by remember {
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            val values = aircraft?.let {
                val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                if (subsystem == null) {
                    flow<Double?> { emit(null) }
                } else {
                    aircraft.flow
                        .filter { value -> value.field == subsystem.obstacleDistance }
                        .map { value -> value.value as? Double }
                }
            } ?: flow<Double?> { emit(null) }
            emitAll(values)
        }
    }.collectAsState(initial = null)
    // Same pattern again, for the downward distance.
    val downDistance by remember {
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            val values = aircraft?.let {
                val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                if (subsystem == null) {
                    flow<Double?> { emit(null) }
                } else {
                    aircraft.flow
                        .filter { value -> value.field == subsystem.downDistance }
                        .map { value -> value.value as? Double }
                }
            } ?: flow<Double?> { emit(null) }
            emitAll(values)
        }
    }.collectAsState(initial = null)
    Column(
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        Row(
            modifier = if (BuildConfig.IS_MODERN)
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            else
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(0.5f),
                text = "%s:".format(stringResource(R.string.downward_distance)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                // Locale.UK keeps a dot as the decimal separator whatever the device locale, so
                // 3.456 shows as "3.5". A null value shows "-".
                val downDistanceString = downDistance?.let { String.format(Locale.UK, "%.1f", it) } ?: "-"
                val obstacleDistanceString = obstacleDistance?.let { String.format(Locale.UK, "%.1f", it) } ?: "-"

                // The fixed width keeps the two distance columns aligned as the text length
                // changes.
                Text(
                    modifier = Modifier
                        .width(50.dp),
                    text = "$downDistanceString m",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    modifier = Modifier
                        .width(50.dp),
                    text = "$obstacleDistanceString m",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
                )

                Text(
                    modifier = Modifier.clickable(
                        onClick = {
                            if (commandExecutorState) {
                                // Without an rc the click is ignored and no orientation is
                                // selected.
                                orientationState.value = AircraftSettingsViewModel.AvoidanceOrientation.DOWNWARD
                            }
                        }
                    ),
                    text = stringResource(R.string.change),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelLarge,
                )

                // Only an exact true shows as on, so a null (unknown) value shows as off.
                Switch(
                    checked = obstacleAvoidance == true,
                    onCheckedChange = {
                        coroutineScope.launch {
                            // Nothing flips the switch locally. It follows the aircraft's reported
                            // value, so after a failure it stays where it was.
                            try {
                                aircraftSettingsViewModel.setDownwardAvoidanceEnabled(menuViewModel, it)
                            } catch (e: Exception) {
                                // Any exception from the write is reported only as a short toast.
                                Toast.makeText(
                                    context,
                                    "Cannot change state",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    },
                    enabled = BuildConfig.IS_MODERN &&
                            linkConnected &&
                            obstacleAvoidance != null,
                )
            }
        }
        // On non-modern builds the switch is always disabled, and this note explains why.
        if (!BuildConfig.IS_MODERN) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                Text(
                    text = stringResource(R.string.downward_obstacle_enabling_not_supported),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
