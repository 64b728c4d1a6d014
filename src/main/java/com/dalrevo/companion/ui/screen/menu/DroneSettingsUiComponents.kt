/*
 * Builds the drone settings screen: a smart RTH switch, battery thresholds with a two-thumb
 * slider, obstacle avoidance rows for each orientation, and a dialog that edits one orientation's
 * braking and warning distances. Most readings take the RC link's current aircraft, find its first
 * FlightController or ObstacleAvoidance subsystem, and filter the aircraft's telemetry to one
 * field. Each chain restarts when the aircraft changes and emits a placeholder (null, NaN or
 * false) when there is none. Writes go through AircraftSettingsViewModel, and failures surface
 * through MenuViewModel. One MutableState of AvoidanceOrientation is shared: a row's change action
 * sets it, the dialog reads it, and dismiss or cancel reset it to null.
 */
package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.vehicle.RcLink
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.koin.androidx.compose.koinViewModel
import org.koin.java.KoinJavaComponent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.CompactParameter
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import timber.log.Timber
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import com.dalrevo.companion.ui.components.theme.alertCritical
import com.dalrevo.companion.ui.components.theme.alertWarning
import com.dalrevo.companion.utils.toPercentString
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import com.dalrevo.vsm.telemetry.TelemetryValue
import com.dalrevo.companion.ui.screen.common.CustomRangeSlider
import kotlin.math.roundToInt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.rememberCoroutineScope
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel.AvoidanceOrientation
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import kotlinx.coroutines.launch
import java.util.Locale
import android.widget.Toast
import androidx.compose.foundation.layout.height
import com.dalrevo.companion.BuildConfig
import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.flow.filterNotNull

// Drone settings screen: a snackbar host and a scrollable column of settings
// sections. The obstacle avoidance section shows only when the aircraft
// supports it.
@Composable
fun DroneSettingsMenu(
    aircraftSettingsViewModel: AircraftSettingsViewModel = koinViewModel(),
    menuViewModel: MenuViewModel = viewModel(),
    orientationDistanceEditDialog: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
) {
    // Taken from the composition so the settings view model can be registered on the hosting
    // lifecycle below.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered without keys, so the chain is built once for as long as this menu stays composed.
    // A null rc, a null aircraft, a null feature flow or a null feature each collapse to false.
    // flatMapLatest drops the previous controller's or aircraft's inner flow when a new one
    // arrives. The state reads false until the first emission.
    val oaSupport = remember {
        KoinJavaComponent.get<RcLink>(RcLink::class.java).rc
            .flatMapLatest { rc ->
                rc
                    ?.aircraft
                    ?.flatMapLatest { aircraft ->
                        aircraft
                            ?.getFeatureFlow(Feature.OBSTACLE_AVOIDANCE)
                            ?.map { it?.isSupported ?: false }
                            ?: flowOf(false)
                    }
                    ?: flowOf(false)
            }
    }.collectAsState(initial = false)

    // Registers the settings view model as an observer of the host lifecycle, so it receives the
    // screen's lifecycle events.
    lifecycleOwner.lifecycle.addObserver(aircraftSettingsViewModel)

    // The snackbar host shows messages that the sections below post through menuViewModel.notify.
    // The Scaffold padding comes after verticalScroll, so it insets the scrolled content rather
    // than the viewport. The extra padding leaves no space at the start and top.
    Scaffold(
        snackbarHost = { SnackbarHost(menuViewModel.snackbarHostState) }
    ) { paddings ->
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(paddings)
                .padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = 16.dp,
                    bottom = 12.dp
                ),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // Sections render top to bottom, separated by the column's 24 dp spacing. RTH and
            // battery always show.
            RTH(menuViewModel, aircraftSettingsViewModel)
            Battery(menuViewModel, aircraftSettingsViewModel)

            // While the support flag is false, including before its first emission, the avoidance
            // section and all of its rows are not composed at all.
            if (oaSupport.value) {
                ObstacleAvoidance(menuViewModel, aircraftSettingsViewModel, orientationDistanceEditDialog)
            }
        }
    }
}

// RTH (return to home) section of the drone settings menu:
// it listens to the aircraft's flight controller and draws a title with a smart RTH switch.
@Composable
fun RTH(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
) {
    // Remembered once per composition. For each aircraft from the link, transformLatest cancels
    // the previous field stream before it starts a new one. The first FlightController among the
    // aircraft's subsystems decides which telemetry field holds the smart RTH flag, and values
    // that are not Boolean map to null. Collection starts at null, and the switch shows off while
    // the value is null.
    val isSmartRthEnabled by remember {
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            // The aircraft iterates over its subsystems
            val fc = aircraft?.filterIsInstance<FlightController>()?.firstOrNull()
            // Without an aircraft or a flight controller, a one-shot flow emits null. The switch
            // therefore drops back to unchecked instead of keeping the previous aircraft's value.
            val rthStateFlow =
                if (aircraft != null && fc != null) aircraft.flow
                    .filter { it.field == fc.isSmartRthEnabledField }
                    .map { it.value as? Boolean }
                else flow<Boolean?> { emit(null) }
            // emitAll suspends until the inner flow ends or until transformLatest cancels it when
            // the next aircraft arrives.
            emitAll(rthStateFlow)
        }
    }.collectAsState(null)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        GroupTitle(
            modifier = Modifier.fillMaxWidth(),
            text = stringResource(R.string.rth)
        )
        CompactParameter(
            modifier = Modifier.fillMaxWidth(),
            title = stringResource(R.string.smart_rth_enable_title)
        ) {
            // The checked value comes only from telemetry, so a toggle moves the switch only after
            // a new flag value is collected. Each toggle starts a fresh observation of the view
            // model's result, tied to the screen's lifecycle owner. A null error shows nothing.
            Switch(
                checked = isSmartRthEnabled == true,
                onCheckedChange = { isSmartRthEnable: Boolean ->
                    aircraftSettingsViewModel.switchPositionSmartRthEnabled(
                        isSmartRthEnable
                    ).observe(lifecycleOwner) { error ->
                        error?.let {
                            // Logs the failure before the user is told about it.
                            Timber.e(error.localizedMessage)
                            // isSmartRthEnabled is read through its State when the error arrives.
                            // While it still holds the value from before the toggle, true means
                            // the toggle tried to turn the flag off, so the message names the
                            // disable action; false or null names enable. Example: the flag is
                            // true, the user switches it off and the command fails, so actionText
                            // is the disable text.
                            val actionText = if (isSmartRthEnabled == true) context.getString(R.string.disable_text)
                            else context.getString(R.string.enable_text)
                            // The format string takes the action text first and the error's
                            // message second. The message may be null.
                            val text = context.getString(
                                R.string.smart_rth_failed_enable_disable, actionText, error.message
                            )
                            // Posts the snackbar on the Scaffold's shared host. The observed
                            // result is only logged.
                            menuViewModel.notify(text).observe(lifecycleOwner) { result ->
                                Timber.i(result.toString())
                            }
                        }
                    }
                }
            )
        }
    }
}

/**
 * transformLatest, used by the local flow builders, is marked experimental in kotlinx.coroutines,
 * hence the opt-in.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
fun Battery(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel
) {
    // Builds the low battery threshold stream for the current aircraft. With no aircraft or no
    // flight controller it emits NaN once. Otherwise it keeps telemetry from that controller and,
    // of that, only the low threshold field. It is called only inside remember below, so it is
    // built once per composition.
    fun lowBatteryFlow(): Flow<Float> {
        return listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                val fc = aircraft?.filterIsInstance<FlightController>()?.firstOrNull()
                // The aircraft check gives the compiler a non-null aircraft for the flow below; fc
                // is already null whenever the aircraft is.
                if (aircraft == null || fc == null) {
                    // NaN rather than null, because the flow is typed Float.
                    emit(Float.NaN)
                    return@transformLatest
                }
                // Narrowing to this controller first means the threshold filter below sees only
                // that subsystem's values.
                val subsystemFlow = aircraft.flow.subsystemLevelFlow(fc)
                emitAll(subsystemFlow.lowBatteryLevelFlow())
            }
    }

    // Same shape as lowBatteryFlow, but reads the critical threshold field.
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

    // The null initial value widens the state to Float?. Before any emission the texts receive
    // null, and afterwards they receive a fraction or NaN.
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
                // With SpaceBetween, the critical threshold text sits at the start of the row and
                // the low threshold text at the end.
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
            // The slider reads the same thresholds through its own flows and writes them back
            // through the view model.
            LowBatterySlider(menuViewModel, aircraftSettingsViewModel)
        }
    }
}

@Composable
fun LowBatterySlider(menuViewModel: MenuViewModel, aircraftSettingsViewModel: AircraftSettingsViewModel) {
    // For each aircraft, the when picks the source: no aircraft or no flight controller emits one
    // null. Otherwise the aircraft's telemetry is filtered by the controller's low threshold
    // field, and values that are not Float map to null. Unlike the flows in Battery, telemetry
    // here is matched on the field alone, without first narrowing by subsystem.
    val lowBatteryThresholdFlow = remember {
        listenAircraft(Application.rcLink).transformLatest {
            // the flight controller of the current aircraft, if any
            val subsystem = it?.filterIsInstance<FlightController>()?.firstOrNull()
            val threshold: Flow<Float?> = when {
                it == null -> flow { emit(null) }
                subsystem == null -> flow { emit(null) }
                else -> it.flow.filter { value -> value.field == subsystem.lowBatteryLevelThresholdField }.map { value -> value.value as? Float }
            }

            emitAll(threshold)
        }
    }
    // Stays null until the aircraft reports the threshold, and the slider is not drawn while it is
    // null.
    val lowBatteryThreshold by lowBatteryThresholdFlow.collectAsState(initial = null)

    // Same selection as above, for the critical threshold field.
    val criticalBatteryThresholdFlow = remember {
        listenAircraft(Application.rcLink).transformLatest {
            // the flight controller of the current aircraft, if any
            val subsystem = it?.filterIsInstance<FlightController>()?.firstOrNull()
            val threshold: Flow<Float?> = when {
                it == null -> flow { emit(null) }
                subsystem == null -> flow { emit(null) }
                else -> it.flow.filter { value -> value.field == subsystem.criticalBatteryLevelThresholdField }.map { value -> value.value as? Float }
            }

            emitAll(threshold)
        }
    }
    // Null until reported, which also keeps the slider hidden.
    val criticalBatteryThreshold by criticalBatteryThresholdFlow.collectAsState(initial = null)

    // Plain local captured by the callbacks below. It is set to false when a failure snackbar is
    // posted and back to true once that snackbar reports a result, so failures that arrive in
    // between are only logged. A recomposition starts a new local at true.
    var needToNotify = true
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The slider works in whole percent between 10 and 50. Thresholds are scaled by 100 and
    // rounded, with critical as the start: critical 0.15 and low 0.3 give 15f..30f. If either
    // threshold is null, return leaves the composable and no slider is drawn.
    CustomRangeSlider(
        valueRange = 10f..50f,
        value = (criticalBatteryThreshold?.times(100)?.roundToInt() ?: return).toFloat()..
                (lowBatteryThreshold?.times(100)?.roundToInt() ?: return).toFloat(),
        onValueChange = {
            aircraftSettingsViewModel.changeWarnBatteryLevel(it).observe(lifecycleOwner) { error ->
                if (error != null) {
                    // Each value change sends the whole range to changeWarnBatteryLevel and
                    // observes the result. Only a non-null error reaches this branch, which logs
                    // it first.
                    Timber.e(error.localizedMessage)

                    // show the failure only once until its snackbar has a result
                    if (needToNotify) {
                        // The format string takes the error message, which may be null.
                        val snackbarText =
                            context.getString(R.string.low_battery_failed_enable_disable, error.message)
                        // The snackbar's result re-arms the gate, so the next failure can notify
                        // again.
                        menuViewModel.notify(snackbarText).observe(lifecycleOwner) {
                            Timber.i(it.toString())
                            needToNotify = true
                        }
                        // Cleared after the observer is registered, closing the gate for failures
                        // that arrive while this snackbar is pending.
                        needToNotify = false
                    }
                }
            }
        },
        startThumbColor = alertWarning,
        endThumbColor = alertCritical,
        inactiveTrackColorStart = alertCritical,
        activeTrackColor = alertWarning,
    )
}

// Shows the horizontal warning and braking distances of the obstacle avoidance subsystem,
// a button to switch the orientation to horizontal and a switch to enable the avoidance.
@Composable
fun HorizontalDistance(
        menuViewModel: MenuViewModel,
        aircraftSettingsViewModel: AircraftSettingsViewModel,
        orientationState: MutableState<AvoidanceOrientation?>,
        enabled: Boolean,
) {
    // Needed inside the switch callback, where handleCommand takes a Context along with the string
    // resource.
    val context = LocalContext.current
    // Scope tied to this composable. A command still running when the row leaves composition is
    // cancelled with it.
    val scope = rememberCoroutineScope()

    // True whenever the link's rc value is non-null. The aircraft itself is not checked, so the
    // change action is gated on the controller link alone.
    val aircraftConnected by
            remember { KoinJavaComponent.get<RcLink>(RcLink::class.java).rc.map { it != null } }
                    .collectAsState(initial = false)

    // Each value is null while no aircraft or no obstacle avoidance subsystem is available.
    val isHorizontalEnabled by
            remember {
                        // For each aircraft, the first ObstacleAvoidance subsystem names the
                        // field. Telemetry is filtered on that field alone, and values that are
                        // not Boolean become null. No aircraft or no subsystem gives one null,
                        // which disables the switch.
                        Application.rcLink.listenAircraft().transformLatest { aircraft ->
                            val values: Flow<Boolean?> =
                                    aircraft?.let {
                                        val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                                        if (subsystem == null) flow { emit(null) }
                                        else
                                                it.flow
                                                        .filter { value -> value.field == subsystem.horizontalEnabled }
                                                        .map { value -> value.value as? Boolean }
                                    } ?: flow { emit(null) }
                            emitAll(values)
                        }
                    }
                    .collectAsState(initial = null)

    // Same pattern for the horizontal warning distance as a Double. Values that are not Double
    // become null and show as a dash.
    val horizontalWarningDistance by
            remember {
                        Application.rcLink.listenAircraft().transformLatest { aircraft ->
                            val values: Flow<Double?> =
                                    aircraft?.let {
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

    // Same pattern for the horizontal braking distance.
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

    // CompactParameter supplies the modifier that is applied to the row of values and controls.
    CompactParameter(
            modifier = Modifier.fillMaxWidth(),
            title = stringResource(R.string.horizontal_distance),
    ) { modifier ->
        Row(
                modifier = modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Formatted with one decimal under the UK locale, so the separator is a dot whatever
            // the device locale: 12.34 gives 12.3. A null distance shows as a dash.
            val warningDistanceText =
                    horizontalWarningDistance?.let { String.format(Locale.UK, "%.1f", it) } ?: "-"

            val brakingDistanceText =
                    horizontalBrakingDistance?.let { String.format(Locale.UK, "%.1f", it) } ?: "-"

            // Braking distance comes first and warning distance second. Each sits in a fixed 50 dp
            // slot, as in the upward and downward rows.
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
            // Opens the distance dialog for this orientation by setting the shared state. Taps do
            // nothing while no controller is linked.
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
            // The switch is enabled only when the parent allows it and the flag is known. Inside
            // the callback, enabled is the new checked value and shadows the parameter of the same
            // name.
            Switch(
                    checked = isHorizontalEnabled == true,
                    enabled = enabled && isHorizontalEnabled != null,
                    onCheckedChange = { enabled ->
                        scope.launch {
                            // handleCommand runs the lambda with an ObstacleAvoidance receiver, as
                            // setObstacleEnabled requires. A null result ends the coroutine with
                            // no further action.
                            val result =
                                    aircraftSettingsViewModel.handleCommand(R.string.drone_settings_brake, context) {
                                        setObstacleEnabled(enabled)
                                    } ?: return@launch
                            // A false result closes the drone details. True leaves the screen as
                            // it is, and the switch follows the next telemetry value.
                            if (!result) {
                                menuViewModel.closeDroneDetails()
                            }
                        }
                    },
            )
        }
    }
}

// Upward distance row: the connection state, the obstacle warning and braking
// distances, and the toggle that enables upward avoidance.
@Composable
fun UpwardDistance(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
    enabled: Boolean
) {
    // Passed to handleCommand through setUpwardEnabled.
    val context = LocalContext.current
    // Launches the toggle command, and is cancelled when this row leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Tracks only whether the link has a controller, and gates the change action.
    val aircraftConnected by remember {
        KoinJavaComponent.get<RcLink>(RcLink::class.java).rc.map { it != null }
    }.collectAsState(false)
    
    // Each of the three states restarts on a new aircraft. It reads one field of the aircraft's
    // first ObstacleAvoidance subsystem through the upward helper flows defined below. No aircraft
    // or no subsystem gives a single null.
    val upwardEnabled by remember {
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                // Falls back to a single null value when there is no aircraft or no obstacle avoidance subsystem
                val source = aircraft?.let {
                    val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                    if (obstacleAvoidance == null) flow<Boolean?> { emit(null) } else obstacleEnabledFlow(it.flow, obstacleAvoidance)
                } ?: flow<Boolean?> { emit(null) }
                emitAll(source)
            }
    }.collectAsState(null)
    // Warning distance, which is null until reported or when no subsystem provides it.
    val upwardWarning by remember {
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                val source = aircraft?.let {
                    val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                    if (obstacleAvoidance == null) flow<Double?> { emit(null) } else obstacleWarningFlow(it.flow, obstacleAvoidance)
                } ?: flow<Double?> { emit(null) }
                emitAll(source)
            }
    }.collectAsState(null)
    // Braking distance, with the same fallbacks.
    val upwardBraking by remember {
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                val source = aircraft?.let {
                    val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                    if (obstacleAvoidance == null) flow<Double?> { emit(null) } else obstacleBrakingFlow(it.flow, obstacleAvoidance)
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
            // One decimal under the UK locale, so the separator is a dot, and null becomes a dash:
            // 3.0 shows as 3.0 m.
            val warningStr = upwardWarning
                ?.let { String.format(Locale.UK, "%.1f", it) }
                ?: "-"

            val brakingStr = upwardBraking?.let {
                String.format(Locale.UK, "%.1f", it)
            } ?: "-"

            // Braking first, then warning, in the same fixed slots as the other orientation rows.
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

            // Sets the shared orientation to Upward, so the dialog shows the upward distances.
            // Taps are ignored while no controller is linked.
            Text(
                text = stringResource(R.string.change),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.tertiary,
                modifier = Modifier.clickable {
                    if (aircraftConnected) {
                        orientationState.value = AircraftSettingsViewModel.AvoidanceOrientation.Upward
                    }
                }
            )

            // The switch stays disabled until the upward flag is known. A toggle runs
            // setUpwardEnabled, which may close the drone details.
            Switch(
                checked = upwardEnabled == true,
                onCheckedChange = { isChecked ->
                    coroutineScope.launch {
                        setUpwardEnabled(menuViewModel, isChecked, aircraftSettingsViewModel, context)
                    }
                },
                enabled = enabled && upwardEnabled != null
            )
        }
    }
}

// Row with the downward obstacle distances, a "change" action and the downward avoidance switch.
@Composable
fun DownwardDistance(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
    linkConnected: Boolean,
    hidden: Boolean
) {
    // Returning before any remember means no flows or scopes exist while the row is hidden. They
    // are created again when the row shows.
    if (hidden) {
        return
    }
    // Context feeds the failure toast, and the scope runs the toggle and is cancelled with the
    // row.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Only the controller link matters for enabling the change action.
    val aircraftConnected by remember {
        KoinJavaComponent.get<RcLink>(RcLink::class.java)
            .rc
            .map { it != null }
    }
        .collectAsState(initial = false)
    // Each state follows the current aircraft and reads one value of its obstacle avoidance subsystem
    val downwardEnabled by remember {
        // For each aircraft, no aircraft or no ObstacleAvoidance subsystem yields one null.
        // Otherwise telemetry is filtered on the downward enabled field, and values that are not
        // Boolean become null.
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            val values = aircraft?.let {
                val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                if (subsystem == null) {
                    flow<Boolean?> { emit(null) }
                } else {
                    aircraft.flow
                        .filter { value -> value.field == subsystem.downwardAvoidanceEnabled }
                        .map { value -> value.value as? Boolean }
                }
            } ?: flow<Boolean?> { emit(null) }
            emitAll(values)
        }
    }.collectAsState(initial = null)
    // Downward warning distance, either a Double or null.
    val downwardWarning by remember {
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            val values = aircraft?.let {
                val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                if (subsystem == null) {
                    flow<Double?> { emit(null) }
                } else {
                    aircraft.flow
                        .filter { value -> value.field == subsystem.downwardWarningDistance }
                        .map { value -> value.value as? Double }
                }
            } ?: flow<Double?> { emit(null) }
            emitAll(values)
        }
    }.collectAsState(initial = null)
    // Downward braking distance, either a Double or null.
    val downwardBraking by remember {
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            val values = aircraft?.let {
                val subsystem = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                if (subsystem == null) {
                    flow<Double?> { emit(null) }
                } else {
                    aircraft.flow
                        .filter { value -> value.field == subsystem.downwardBrakingDistance }
                        .map { value -> value.value as? Double }
                }
            } ?: flow<Double?> { emit(null) }
            emitAll(values)
        }
    }.collectAsState(initial = null)
    // The outer column stacks the row and, on builds where IS_MODERN is false, a note below it.
    Column(
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Row height depends on the build flag: 56 dp when IS_MODERN, otherwise 40 dp plus 8 dp of
        // top padding.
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
            // The label takes half the row width, and the format adds a colon after the resource
            // string.
            Text(
                modifier = Modifier.fillMaxWidth(0.5f),
                text = "%s:".format(stringResource(R.string.downward_distance)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )

            // fillMaxWidth here fills what the label leaves, which is the other half.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                // One decimal under the UK locale, with a dash for null. Braking is shown first.
                val downwardBrakingString = downwardBraking?.let { String.format(Locale.UK, "%.1f", it) } ?: "-"
                val downwardWarningString = downwardWarning?.let { String.format(Locale.UK, "%.1f", it) } ?: "-"

                Text(
                    modifier = Modifier
                        .width(50.dp),
                    text = "$downwardBrakingString m",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    modifier = Modifier
                        .width(50.dp),
                    text = "$downwardWarningString m",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
                )

                // Sets the shared orientation to Downward for the dialog, but only while a
                // controller is linked.
                Text(
                    modifier = Modifier.clickable(
                        onClick = {
                            if (aircraftConnected) {
                                orientationState.value = AircraftSettingsViewModel.AvoidanceOrientation.Downward
                            }
                        }
                    ),
                    text = stringResource(R.string.change),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelLarge,
                )

                // The switch is enabled only on IS_MODERN builds, with the link connected and the
                // flag known.
                Switch(
                    checked = downwardEnabled == true,
                    onCheckedChange = {
                        coroutineScope.launch {
                            // setDownwardAvoidanceEnabled receives the menu view model itself. Any
                            // Exception it throws becomes a short toast instead of propagating out
                            // of the launched coroutine.
                            try {
                                aircraftSettingsViewModel.setDownwardAvoidanceEnabled(menuViewModel, it)
                            } catch (e: Exception) {
                                // The toast text is a literal string rather than a string
                                // resource.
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
                            downwardEnabled != null,
                )
            }
        }
        // Builds without IS_MODERN keep the switch disabled and show this note aligned to the end
        // of the row.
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

/** Launches the downward avoidance-distance coroutine. */
private fun downwardDistanceLaunch(
    scope: CoroutineScope,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    menuViewModel: MenuViewModel,
    context: Context,
    enabled: Boolean,
) {
    // The coroutine calls downwardDistanceCoroutine with the arguments reordered to match its
    // signature.
    scope.launch {
        downwardDistanceCoroutine(
            aircraftSettingsViewModel,
            enabled,
            menuViewModel,
            context,
        )
    }
}

/** Switches the orientation state to downward when the given flag is set. */
private fun downwardDistanceSetDownward(
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
    isLoading: State<Boolean>,
) {
    // Reads the state's current value; false leaves the orientation unchanged.
    if (downwardDistanceFlag(isLoading)) {
        orientationState.value = AircraftSettingsViewModel.AvoidanceOrientation.Downward
    }
}

/** Shows the obstacle avoidance distance dialog; dismissing it clears the orientation. */
@Composable
fun ChangeObstacleAvoidanceDistance(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
) {
    // The dismiss lambda is remembered for each orientationState instance, so the Dialog gets the
    // same callback across recompositions. Back press and a tap outside both clear the orientation
    // through it. usePlatformDefaultWidth set to false lets the content's own 500 dp width apply
    // instead of the platform dialog width.
    Dialog(
        onDismissRequest = remember(orientationState) {
            { orientationState.value = null }
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // The content gets the same orientation state, so its cancel button can clear it too.
        ChangeObstacleAvoidanceDistanceDialog(
            modifier = Modifier,
            menuViewModel = menuViewModel,
            aircraftSettingsViewModel = aircraftSettingsViewModel,
            orientationState = orientationState
        )
    }
}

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
    // Nothing is drawn while no orientation is chosen. Reading the state here also recomposes the
    // dialog when it changes.
    val avoidanceOrientation = orientationState.value ?: return
    // Each flow follows the obstacle avoidance telemetry of the current aircraft for the chosen orientation.
    val warnDistanceFlow = remember {
        // Remembered without keys: the orientation seen on the first composition picks the warning
        // field, and the flow is kept while the dialog stays composed. A telemetry value must
        // match both this subsystem and its field.
        when (avoidanceOrientation) {
            AircraftSettingsViewModel.AvoidanceOrientation.Horizontal -> {
                // Horizontal branch. No aircraft or no subsystem emits a single null, which keeps
                // the dialog body hidden.
                Application.rcLink.listenAircraft().transformLatest { aircraft ->
                    val values: Flow<Double?> = aircraft?.let {
                        val obstacleAvoidance = it.filterIsInstance<ObstacleAvoidance>().firstOrNull()
                        if (obstacleAvoidance == null) {
                            flow { emit(null) }
                        } else {
                            it.flow
                                .filter { value -> value.subsystem == obstacleAvoidance && value.field == obstacleAvoidance.horizontalWarningDistance }
                                .map { value -> value.value as? Double }
                        }
                    } ?: flow { emit(null) }
                    emitAll(values)
                }
            }

            // Upward branch, with the same fallbacks, reading the upward warning field.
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

            // Downward branch, reading the downward warning field.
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
    // Null until the first warning value arrives.
    val warnDistanceState = warnDistanceFlow.collectAsState(null)

    val brakeDistanceFlow = remember {
        // Chosen the same way for the braking field, also once while the dialog stays composed.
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
    // Null until the first braking value arrives.
    val brakeDistanceState = brakeDistanceFlow.collectAsState(null)

    // Follows the controller, then the aircraft, then the first ObstacleAvoidance subsystem's
    // distanceRanges. Any missing link gives null, which filterNotNull drops, so the state keeps
    // its previous ranges. The orientation captured when the flow is remembered picks which
    // DistanceRanges to use.
    val rangeFlow = remember {
        val rcLink = KoinJavaComponent.get<RcLink>(RcLink::class.java)
        rcLink.rc.flatMapLatest { controller ->
            controller?.aircraft?.flatMapLatest { aircraft ->
                aircraft?.filterIsInstance<ObstacleAvoidance>()?.firstOrNull()?.distanceRanges ?: flowOf(null)
            } ?: flowOf(null)
        }.filterNotNull().map {
            when (avoidanceOrientation) {
                AircraftSettingsViewModel.AvoidanceOrientation.Horizontal -> it.horizontal
                AircraftSettingsViewModel.AvoidanceOrientation.Upward -> it.upward
                AircraftSettingsViewModel.AvoidanceOrientation.Downward -> it.downward
            }
        }
    }
    // Initial ranges used until the subsystem reports its own. Meanwhile they set the slider
    // limits.
    val range by rangeFlow.collectAsState(ObstacleAvoidance.DistanceRanges(0.6f..1.0f, 0.1f..0.5f))
    // Plain local, like needToNotify above. The first successful change shows its two toasts, and
    // later successes show none until a recomposition resets it to true. Errors are not gated by
    // it.
    var needShowNotification = true
    // Setter coroutines run here and are cancelled when the dialog leaves composition.
    val defaultScope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val warnDistance = warnDistanceState.value
    val brakeDistance = brakeDistanceState.value
    // Waits for both distances, so the slider state below is created only after both are known.
    if (warnDistance == null || brakeDistance == null) return

    // Remembered without keys, so it starts at brake..warn from telemetry: brake 1.5 and warn 3.0
    // give 1.5f..3.0f. Telemetry that arrives later does not update it.
    val activeDistanceRange: MutableState<ClosedFloatingPointRange<Float>> = remember {
        mutableStateOf(brakeDistance.toFloat()..warnDistance.toFloat())
    }

    // Fixed 500 dp width, which applies because the dialog drops the platform default width.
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
            // The title comes from the orientation's own string resource.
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
                    // Both labels read the slider state, so they follow drags without waiting for
                    // new telemetry. The start of the range is braking and the end is warning.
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
                // The track spans from the lowest braking value to the highest warning value. The
                // braking range is passed as the start thumb's range and the warning range as the
                // end thumb's.
                CustomRangeSlider(
                    valueRange = range.braking.start..range.warning.endInclusive,
                    state = activeDistanceRange,
                    startRange = range.braking,
                    endRange = range.warning,
                    onValueChange = {
                        val setBrakingAndWarnDistance = when (avoidanceOrientation) {
                            // Picks the setter by the captured orientation as a function
                            // reference, so the single launch below serves all three orientations.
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
                            // Called with the new range, a success callback that receives the
                            // braking and warning distances, and an error callback that toasts the
                            // localized error.
                            setBrakingAndWarnDistance(
                                it,
                                { distance, warning ->
                                    if (needShowNotification) {
                                        // The braking toast is posted first and the warning toast
                                        // second, each formatted with the distance passed back.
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

                                        // Cleared after the first pair of toasts, so later
                                        // successful drags stay quiet.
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
                    activeTrackColor = alertWarning,
                    inactiveTrackColorStart = alertCritical,
                    startThumbColor = alertCritical,
                    endThumbColor = alertWarning
                )
            }
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
            ) {
                // Cancel clears the shared orientation, which removes the dialog just as a dismiss
                // does. Changes the slider has already sent are not undone.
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

// Small readers that unwrap Compose state values for the drone settings controls
// (RTH, battery, obstacle avoidance and distance settings), and one writer that stores
// the chosen avoidance orientation.

private fun readDroneSettingsFlag(state: State<Boolean>): Boolean = state.value

private fun readDroneRthFlag(state: State<Boolean?>): Boolean? = state.value

private fun readBatteryValue(state: State<Float?>): Float? = state.value

private fun readBatteryThreshold(state: State<Float?>): Float? = state.value

private fun readAvoidanceTypes(
    state: State<List<AircraftSettingsViewModel.AvoidanceType>>
): List<AircraftSettingsViewModel.AvoidanceType> = state.value

private fun readAvoidanceType(
    state: State<AircraftSettingsViewModel.AvoidanceType>
): AircraftSettingsViewModel.AvoidanceType = state.value

private fun readObstacleAvoidanceFlag(state: State<Boolean>): Boolean = state.value

private fun readHorizontalFlag(state: State<Boolean>): Boolean = state.value

private fun readHorizontalEnabled(state: State<Boolean?>): Boolean? = state.value

private fun readHorizontalDistance(state: State<Double?>): Double? = state.value

private fun readHorizontalLimit(state: State<Double?>): Double? = state.value

private fun readUpwardFlag(state: State<Boolean>): Boolean = state.value

private fun readUpwardEnabled(state: State<Boolean?>): Boolean? = state.value

private fun readUpwardDistance(state: State<Double?>): Double? = state.value

private fun readUpwardLimit(state: State<Double?>): Double? = state.value

private fun readDownwardFlag(state: State<Boolean>): Boolean = state.value

private fun readDownwardEnabled(state: State<Boolean?>): Boolean? = state.value

private fun readDownwardDistance(state: State<Double?>): Double? = state.value

private fun readDownwardLimit(state: State<Double?>): Double? = state.value

/**
 * This pair takes a non-null orientation state, unlike the nullable orientationState that the rows
 * and the dialog share.
 */
private fun readDialogOrientation(
    state: MutableState<AircraftSettingsViewModel.AvoidanceOrientation>
): AircraftSettingsViewModel.AvoidanceOrientation = state.value

private fun writeDialogOrientation(
    state: MutableState<AircraftSettingsViewModel.AvoidanceOrientation>,
    orientation: AircraftSettingsViewModel.AvoidanceOrientation
) {
    state.value = orientation
}

private fun readDialogDistance(state: State<Double?>): Double? = state.value

private fun readDialogLimit(state: State<Double?>): Double? = state.value

private fun readDistanceRanges(state: State<ObstacleAvoidance.DistanceRanges?>): ObstacleAvoidance.DistanceRanges? = state.value

/**
 * Keeps only telemetry whose subsystem equals the given flight controller.
 */
private fun Flow<TelemetryValue<Any>>.subsystemLevelFlow(flightController: FlightController): Flow<TelemetryValue<Any>> =
    filter { it.subsystem == flightController }

/**
 * The threshold values as fractions; NaN while a value is unknown.
 */
private fun Flow<TelemetryValue<Any>>.lowBatteryLevelFlow(): Flow<Float> =
    filter { it.field == (it.subsystem as? FlightController)?.lowBatteryLevelThresholdField }
        .map { it.value as? Float ?: Float.NaN }

/**
 * Matches the field against the value's own subsystem when that subsystem is a FlightController.
 * Values from other subsystems compare their field to null.
 */
private fun Flow<TelemetryValue<Any>>.criticalBatteryLevelFlow(): Flow<Float> =
    filter { it.field == (it.subsystem as? FlightController)?.criticalBatteryLevelThresholdField }
        .map { it.value as? Float ?: Float.NaN }

// The upward row's values of the aircraft's obstacle avoidance.
private fun obstacleEnabledFlow(values: Flow<TelemetryValue<Any>>, subsystem: ObstacleAvoidance): Flow<Boolean?> =
    values.filter { it.field == subsystem.upwardEnabled }.map { it.value as? Boolean }

/**
 * Upward warning distance as a Double, with null for other value types. Filtered on the field
 * only.
 */
private fun obstacleWarningFlow(values: Flow<TelemetryValue<Any>>, subsystem: ObstacleAvoidance): Flow<Double?> =
    values.filter { it.field == subsystem.upwardWarningDistance }.map { it.value as? Double }

/**
 * Upward braking distance, under the same rules.
 */
private fun obstacleBrakingFlow(values: Flow<TelemetryValue<Any>>, subsystem: ObstacleAvoidance): Flow<Double?> =
    values.filter { it.field == subsystem.upwardBrakingDistance }.map { it.value as? Double }

/**
 * Forwards only to the horizontal setter. The horizontal switch calls it inside handleCommand.
 */
private suspend fun ObstacleAvoidance.setObstacleEnabled(enabled: Boolean) = setHorizontalObstacleAvoidanceEnabled(enabled)

/**
 * Without obstacle avoidance on the aircraft the drone page is left, as for the horizontal switch.
 */
private suspend fun setUpwardEnabled(
    menuViewModel: MenuViewModel,
    enabled: Boolean,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    context: Context,
) {
    // handleCommand gets the upward string resource and the context. A null result returns without
    // any further action.
    val result = aircraftSettingsViewModel.handleCommand(R.string.upward, context) {
        setUpwardObstacleAvoidanceEnabled(enabled)
    } ?: return
    // False closes the drone details, the same as the horizontal switch.
    if (!result) {
        menuViewModel.closeDroneDetails()
    }
}

/**
 * Returns whatever setDownwardAvoidanceEnabled returns, with the menu view model and the flag
 * passed through.
 */
private suspend fun downwardDistanceCoroutine(
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    enabled: Boolean,
    menuViewModel: MenuViewModel,
    context: Context,
) = aircraftSettingsViewModel.setDownwardAvoidanceEnabled(menuViewModel, enabled)

/**
 * Returns the state's current value. downwardDistanceSetDownward uses it to gate the orientation
 * change.
 */
private fun downwardDistanceFlag(state: State<Boolean>): Boolean = state.value

/**
 * The message of a failed setting: the setting's own text when the view model names it.
 */
private fun Throwable.localizedStringResource(context: Context): String =
    (this as? AircraftSettingsViewModel.SettingException)?.let { context.getString(it.messageId) }
        ?: localizedMessage
        ?: context.getString(R.string.unknown_error)
