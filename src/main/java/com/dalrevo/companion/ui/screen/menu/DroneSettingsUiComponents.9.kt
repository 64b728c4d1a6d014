package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.alertCritical
import com.dalrevo.companion.ui.components.theme.alertWarning
import com.dalrevo.companion.ui.screen.common.CustomRangeSlider
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/*
 * Obstacle avoidance distance dialog: lets the user set the braking and warning
 * distances for the chosen orientation.
 */
@Composable
private fun ChangeObstacleAvoidanceDistanceDialog(
    modifier: Modifier = Modifier,
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>
) {
    // A null orientation means the dialog is closed. Cancel sets it to null, so the dialog
    // disappears on the next recomposition.
    val avoidanceOrientation = orientationState.value ?: return
    // Each flow follows the obstacle avoidance telemetry of the current aircraft for the chosen orientation.
    val warnDistanceFlow = remember {
        when (avoidanceOrientation) {
            AircraftSettingsViewModel.AvoidanceOrientation.Horizontal -> {
                // transformLatest cancels the previous aircraft's collection whenever the aircraft
                // changes. A missing aircraft or a missing ObstacleAvoidance subsystem emits a
                // single null, which hides the dialog.
                Application.rcLink.listenAircraft().transformLatest { aircraft ->
                    val values: Flow<Double?> = aircraft?.let {
                        val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                        if (obstacleAvoidance == null) {
                            flow { emit(null) }
                        } else {
                            // Only updates for the warning distance field of this subsystem pass
                            // the filter. A value that is not a Double becomes null through the
                            // safe cast.
                            it.flow
                                .filter { value -> value.subsystem == obstacleAvoidance && value.field == obstacleAvoidance.horizontalWarningDistance }
                                .map { value -> value.value as? Double }
                        }
                    } ?: flow { emit(null) }
                    emitAll(values)
                }
            }

            AircraftSettingsViewModel.AvoidanceOrientation.Upward -> {
                Application.rcLink.listenAircraft().transformLatest { aircraft ->
                    val values: Flow<Double?> = aircraft?.let {
                        val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                        if (obstacleAvoidance == null) {
                            flow { emit(null) }
                        } else {
                            it.flow
                                .filter { value -> value.subsystem == obstacleAvoidance && value.field == obstacleAvoidance.upwardWarningDistance }
                                .map { value -> value.value as? Double }
                        }
                    } ?: flow { emit(null) }
                    emitAll(values)
                }
            }

            AircraftSettingsViewModel.AvoidanceOrientation.Downward -> {
                Application.rcLink.listenAircraft().transformLatest { aircraft ->
                    val values: Flow<Double?> = aircraft?.let {
                        val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                        if (obstacleAvoidance == null) {
                            flow { emit(null) }
                        } else {
                            it.flow
                                .filter { value -> value.subsystem == obstacleAvoidance && value.field == obstacleAvoidance.downwardWarningDistance }
                                .map { value -> value.value as? Double }
                        }
                    } ?: flow { emit(null) }
                    emitAll(values)
                }
            }
        }
    }
    // Starts at null, so nothing is drawn until the aircraft reports this distance.
    val warnDistanceState = warnDistanceFlow.collectAsState(null)

    // Mirrors the warning distance flows above but selects the braking distance field.
    val brakeDistanceFlow = remember {
        when (avoidanceOrientation) {
            AircraftSettingsViewModel.AvoidanceOrientation.Horizontal -> {
                Application.rcLink.listenAircraft().transformLatest { aircraft ->
                    val values: Flow<Double?> = aircraft?.let {
                        val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                        if (obstacleAvoidance == null) {
                            flow { emit(null) }
                        } else {
                            it.flow
                                .filter { value -> value.subsystem == obstacleAvoidance && value.field == obstacleAvoidance.horizontalBrakingDistance }
                                .map { value -> value.value as? Double }
                        }
                    } ?: flow { emit(null) }
                    emitAll(values)
                }
            }

            AircraftSettingsViewModel.AvoidanceOrientation.Upward -> {
                Application.rcLink.listenAircraft().transformLatest { aircraft ->
                    val values: Flow<Double?> = aircraft?.let {
                        val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                        if (obstacleAvoidance == null) {
                            flow { emit(null) }
                        } else {
                            it.flow
                                .filter { value -> value.subsystem == obstacleAvoidance && value.field == obstacleAvoidance.upwardBrakingDistance }
                                .map { value -> value.value as? Double }
                        }
                    } ?: flow { emit(null) }
                    emitAll(values)
                }
            }

            AircraftSettingsViewModel.AvoidanceOrientation.Downward -> {
                Application.rcLink.listenAircraft().transformLatest { aircraft ->
                    val values: Flow<Double?> = aircraft?.let {
                        val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                        if (obstacleAvoidance == null) {
                            flow { emit(null) }
                        } else {
                            it.flow
                                .filter { value -> value.subsystem == obstacleAvoidance && value.field == obstacleAvoidance.downwardBrakingDistance }
                                .map { value -> value.value as? Double }
                        }
                    } ?: flow { emit(null) }
                    emitAll(values)
                }
            }
        }
    }
    val brakeDistanceState = brakeDistanceFlow.collectAsState(null)

    val rangeFlow = remember {
        val rcLink = KoinJavaComponent.get<RcLink>(RcLink::class.java)
        // Here a missing aircraft or subsystem maps to null, and filterNotNull drops it. The last
        // known range, or the default below, stays in use instead of hiding the dialog as the
        // distance flows do.
        rcLink.rc.flatMapLatest { controller ->
            controller?.aircraft?.flatMapLatest { aircraft ->
                aircraft?.filterIsInstance<ObstacleAvoidance>()?.firstOrNull()?.distanceRanges ?: flowOf(null)
            } ?: flowOf(null)
        }.filterNotNull().map {
            when (avoidanceOrientation) {
                AircraftSettingsViewModel.AvoidanceOrientation.Horizontal -> it.LOAS
                AircraftSettingsViewModel.AvoidanceOrientation.Upward -> it.LOAD
                AircraftSettingsViewModel.AvoidanceOrientation.Downward -> it.SonarLOAS
            }
        }
    }
    // This pair is shown until the aircraft reports its own ranges.
    val range by rangeFlow.collectAsState(ObstacleAvoidance.DistanceRanges(0.6f..1.0f, 0.1f..0.5f))
    // This flag is not remembered, so every recomposition resets it to true. Within one
    // composition, only the first successful change shows the two toasts.
    var needShowNotification = true
    // Coroutines launched from the slider belong to this composition and are cancelled when the
    // dialog leaves it.
    val defaultScope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val warnDistance = warnDistanceState.value
    val brakeDistance = brakeDistanceState.value
    // Both distances must be known before the slider can be seeded. Until then the dialog renders
    // nothing.
    if (warnDistance == null || brakeDistance == null) return

    // This is seeded once from the first reported distances and is not refreshed by later
    // telemetry. From then on the slider alone drives it. The start holds the braking distance and
    // the end holds the warning distance.
    val activeDistanceRange: MutableState<ClosedFloatingPointRange<Float>> = remember {
        mutableStateOf(brakeDistance.toFloat()..warnDistance.toFloat())
    }

    Surface(
        modifier = modifier.width(500.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .padding(24.dp)
        ) {
            Text(
                text = stringResource(avoidanceOrientation.resourceId),
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                text = stringResource(R.string.drone_will_stop_on_the_break_distance),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The start of the active range is the braking distance and the end is the
                    // warning distance. These labels must keep that order.
                    Text(
                        text = stringResource(R.string.brake_distance_m, activeDistanceRange.value.start),
                        color = alertCritical,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = stringResource(R.string.warning_distance_m, activeDistanceRange.value.endInclusive),
                        color = alertWarning,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                CustomRangeSlider(
                    range = range.braking.start..range.warning.endInclusive,
                    value = activeDistanceRange,
                    brakingRange = range.braking,
                    warningRange = range.warning,
                    onValueChange = {
                        val function = when (avoidanceOrientation) {
                            AircraftSettingsViewModel.AvoidanceOrientation.Horizontal -> {
                                aircraftSettingsViewModel::setHorizontalBrakingAndWarnDistance
                            }
                            AircraftSettingsViewModel.AvoidanceOrientation.Upward -> {
                                aircraftSettingsViewModel::setUpwardBrakingAndWarnDistance
                            }
                            AircraftSettingsViewModel.AvoidanceOrientation.Downward -> {
                                aircraftSettingsViewModel::setDownwardBrakingAndWarnDistance
                            }
                        }
                        defaultScope.launch {
                            // The arguments are the new braking and warning range, a success
                            // callback with the applied distances, and an error callback.
                            function(
                                it,
                                { distance, warning ->
                                    if (needShowNotification) {
                                        menuViewModel.showToastMessage(
                                            ToastMessage(
                                                context,
                                                context.getString(R.string.braking_distance_changed_to_m, distance),
                                                lifecycleOwner
                                            )
                                        )
                                        menuViewModel.showToastMessage(
                                            ToastMessage(
                                                context,
                                                context.getString(R.string.warning_distance_changed_to_m, warning),
                                                lifecycleOwner
                                            )
                                        )

                                        // This blocks repeated toasts when several changes succeed
                                        // before a recomposition creates a fresh flag.
                                        needShowNotification = false
                                    }
                                },
                                { error ->
                                    menuViewModel.showToastMessage(
                                        ToastMessage(
                                            context,
                                            error.localizedStringResource(context),
                                            lifecycleOwner
                                        )
                                    )
                                },
                            )
                        }
                    },
                    warningColor = alertWarning,
                    brakingColor = alertCritical,
                    thumbColor = MaterialTheme.colorScheme.primary,
                    brakingThumbColor = alertCritical,
                    warningThumbColor = alertWarning
                )
            }
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
            ) {
                TextButton(
                    onClick = { orientationState.value = null },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text(
                        text = stringResource(R.string.cancel)
                    )
                }
            }
        }
    }
}
