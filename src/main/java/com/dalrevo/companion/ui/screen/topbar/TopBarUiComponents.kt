/*
 * Builds the main screen's 35 dp top bar. It holds connection dots, RTK/GPS status,
 * remote-controller link quality, the mission executor, battery chips, the live-stream indicator,
 * flight time, a simulator badge and the menu button. Data comes from view models and from flows
 * built on the radio link (Application.rcLink or RcLink from Koin); those flows are wrapped in
 * remember and collected as Compose State, so the widgets follow controller and aircraft changes.
 * TopBar reads the flight controller's simulator flag and passes it to every child, which switches
 * the background to purple and text to white. Clicks set one-shot flags that open dialogs through
 * a DialogController taken from the current Koin scope. Battery details go from a BatteryStatus
 * click to ShowBatteryInfoDialog, then BatterySetModal, then one BatteryCard per battery.
 */
package com.dalrevo.companion.ui.screen.topbar

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.BatteryIcon
import com.dalrevo.companion.ui.components.dialog.DialogController
import com.dalrevo.companion.ui.components.dialog.DialogType
import com.dalrevo.companion.ui.components.dialog.ShowDialog
import com.dalrevo.companion.ui.components.theme.AlertCritical
import com.dalrevo.companion.ui.components.theme.AlertOk
import com.dalrevo.companion.ui.components.theme.AlertWarning
import com.dalrevo.companion.ui.components.theme.deepPurple
import com.dalrevo.companion.ui.components.theme.m3Error
import com.dalrevo.companion.ui.components.theme.m3OnError
import com.dalrevo.companion.ui.components.theme.rounded12
import com.dalrevo.companion.ui.screen.main.LiveStreamStatusIndicator
import com.dalrevo.companion.ui.screen.main.MainActivity
import com.dalrevo.companion.ui.screen.main.state.ConnectionStatus
import com.dalrevo.companion.ui.screen.main.state.IndicatorType
import com.dalrevo.companion.ui.screen.menu.MenuPanel
import com.dalrevo.companion.ui.screen.menu.MenuViewModel
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.companion.ui.viewmodels.BatteriesViewModel
import com.dalrevo.companion.ui.viewmodels.ConnectionViewModel
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import com.dalrevo.companion.utils.listenRcLinkQuality
import com.dalrevo.companion.utils.toPercentString
import com.dalrevo.facade.rtk.RtkState
import com.dalrevo.facade.settings.ExperimentalFeature
import com.dalrevo.facade.settings.ExperimentalFeatures
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.route.CompositeMissionExecutor
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.subsystems.Battery
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.currentKoinScope
import org.koin.compose.koinInject
import org.koin.java.KoinJavaComponent
import ucs.vsm.sdk.UcsFacade

/**
 * Equals the top of the 0..7 satellite range that getStatusDrawable maps to the critical icon.
 */
private const val SatelliteLevelCritical = 7

/**
 * Equals the top of the 8..9 satellite range that getStatusDrawable maps to the warning icon.
 */
private const val SatelliteLevelWarning = 9

/**
 * Root of the top bar. openedPanel is shared with the caller and written by the RTK click and by
 * MenuButton, so either can switch the open panel; batteries and menu view models come from
 * viewModel(), RTK from Koin.
 */
@Composable
fun TopBar(
    modifier: Modifier,
    openedPanel: MutableState<MainActivity.OpenedPanel>,
    batteriesViewModel: BatteriesViewModel = viewModel(),
    menuViewModel: MenuViewModel = viewModel(),
    rtkViewModel: RtkViewModel = koinViewModel(),
) {

    // collectAsState without an initial value needs a StateFlow, so rtkState always holds a value;
    // it drives both the icon choice and the fixed-position marker in RtkGpsStatus.
    val rtkState = rtkViewModel.uiState.collectAsState()

    // The controller is fetched from the current Koin scope and cached per scope, so the battery
    // dialog and the RTK click's close() use the same instance.
    val dialogScope = currentKoinScope()
    val dialogController = remember(dialogScope) {
        dialogScope.get<DialogController>()
    }

    // transformLatest cancels the previous aircraft's subscription each time listenAircraft emits
    // a new one. The first FlightController subsystem is used, and with no aircraft or no flight
    // controller a single null is emitted so the count clears.
    val satellitesFlow = remember {
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                val fc = aircraft?.filterIsInstance<FlightController>()?.firstOrNull()
                // Only updates from that flight controller whose field name is "satellite_count"
                // pass; a value that is not an Int becomes null through the safe cast.
                emitAll(when {
                    aircraft == null -> flow { emit(null) }
                    fc == null -> flow { emit(null) }
                    else -> aircraft.flow
                        .filter { it.subsystem == fc && it.field.name == "satellite_count" }
                        .map { it.value as? Int }
                })
            }
    }
    // Starts as null, which RtkGpsStatus shows as "0" and getStatusDrawable maps to the plain
    // satellite icon.
    val satellites = satellitesFlow.collectAsState(null)

    // Same aircraft/flight-controller switching as the satellite flow, but the field is matched by
    // equality with fc.isSimulatorEnabledField instead of by name.
    val activeFlow = remember {
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            val fc = aircraft?.filterIsInstance<FlightController>()?.firstOrNull()
            emitAll(when {
                aircraft == null -> flow { emit(null) }
                fc == null -> flow { emit(null) }
                else -> aircraft.flow
                    .filter { it.subsystem == fc && it.field == fc.isSimulatorEnabledField }
                    .map { it.value as? Boolean }
            })
        }
    }
    // Starts false but can later hold null, so every consumer compares isActive.value == true,
    // treating null and false alike.
    val isActive = activeFlow.collectAsState(false)

    // Remembered so the link-quality subscription is created once; until its first value the state
    // is null, shown as "--".
    val rcLinkQualityFlow = remember { listenRcLinkQuality() }
    val rcLinkQuality = rcLinkQualityFlow.collectAsState(null)

    // Resolves RcLink from Koin and follows controller, then aircraft, then flightTime, with
    // transformLatest at each level so a new controller or aircraft drops the old subscription. A
    // missing level yields null, which hides FlightTime.
    val flightTime = remember {
        KoinJavaComponent.get<RcLink>(RcLink::class.java).rc.transformLatest { controller ->
            emitAll(controller?.aircraft?.transformLatest { aircraft ->
                emitAll(aircraft?.flightTime ?: flowOf(null))
            } ?: flowOf(null))
        }
    }.collectAsState(null)

    // One-shot request flag set by any battery chip and cleared right after the dialog is
    // requested.
    val showBatteryDialog = remember {
        mutableStateOf(false)
    }

    // Converting to a Set drops entries that are equal to an earlier one and keeps first-seen
    // order. The result drives one BatteryStatus chip per battery.
    val batteries = batteriesViewModel.batteries
        .map { batteries -> batteries.toSet() }
        .collectAsState(emptySet())

    // The dialog is opened once per click, then the request is reset.
    if (showBatteryDialog.value) {
        // The dialog collects batteriesViewModel.batteries itself, so it lists the full battery
        // list rather than this de-duplicated set.
        ShowBatteryInfoDialog(dialogController, batteriesViewModel)
        showBatteryDialog.value = false
    }

    // The three Rows are aligned start, center and end inside this Box. While the simulator flag
    // is true the background turns deepPurple.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(if (isActive.value == true) deepPurple else MaterialTheme.colorScheme.surface)
            .padding(horizontal = 8.dp)
            .height(35.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.align(Alignment.CenterStart),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Resolves to the private composable ConnectionStatus, not the imported state class of
            // the same name, because it is called with isActive.
            ConnectionStatus(isActive = isActive.value == true)

            RtkGpsStatus(
                isPositioningEnabled = rtkState.value.positioningEnabled,
                rtkState = rtkState.value.rtkState,
                satellites = satellites.value,
                isActive = isActive.value == true,
                onClick = remember(menuViewModel, openedPanel, dialogController) {{
                    menuViewModel.showMenu(MenuPanel.RTK)
                    openedPanel.value = MainActivity.OpenedPanel.Menu
                    dialogController.close()
                }}
            )

            // fillMaxHeight lets the two texts center vertically within the 35 dp bar.
            RcLinkQuality(
                modifier = Modifier.fillMaxHeight(),
                quality = rcLinkQuality.value,
                isActive = isActive.value == true
            )
            // Draws nothing unless a mission is uploaded and the executor indicator feature is not
            // switched off.
            ActiveExecutor(isActive = isActive.value == true)
        }

        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every chip opens the same dialog listing all batteries; the tapped battery is not
            // passed along.
            batteries.value.forEach { battery ->
                BatteryStatus(
                    modifier = Modifier.clickable {
                        showBatteryDialog.value = true
                    },
                    battery = battery,
                    isActive = isActive.value == true
                )
            }
        }

        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shares the bar height so its content centers like the other right-side items.
            LiveStreamStatusIndicator(
                modifier = Modifier.fillMaxHeight()
            )

            // FlightTime appears only once a non-null duration arrives from the flight-time flow.
            flightTime.value?.let { duration ->
                FlightTime(
                    flightTime = duration,
                    isActive = isActive.value == true,
                )
            }

            // The badge follows the same flag that turns the bar purple.
            if (isActive.value == true) {
                SimulatorBadge()
            }

            // Extra gap before the menu button on top of the row's 8 dp spacing.
            Spacer(modifier = Modifier.width(4.dp))

            // The 36 dp width and full height give the menu icon a fixed tap area at the bar's
            // end.
            MenuButton(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(36.dp),
                openedPanel = openedPanel,
                isActive = isActive.value == true
            )
        }
    }
}

// Shows which executor (aircraft or Skyhub) runs the uploaded mission,
// unless the indicator is switched off in the experimental features.
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
private fun ActiveExecutor(
    modifier: Modifier = Modifier,
    model: AircraftSettingsViewModel = koinViewModel(),
    isActive: Boolean = false,
) {
    // Starts as null, so nothing is drawn until the experimental settings arrive.
    val featuresState = model.experimentalFeatures.collectAsState(initial = null)
    val features = featuresState.value ?: return
    // Hidden only when the feature is present and explicitly disabled. A missing set or missing
    // feature gives null, and null == false is false, so the indicator stays on by default.
    val isDisabled = features.set
        ?.filterIsInstance<ExperimentalFeature.ShowActiveExecutorIndicator>()
        ?.firstOrNull()
        ?.enabled == false
    if (isDisabled) return

    // For a CompositeMissionExecutor the live activeExecutorTarget is followed. Any other executor
    // is reported as Aircraft while an aircraft exists, and as null when the aircraft is null or
    // there is no controller; flatMapLatest drops old subscriptions when the controller or
    // aircraft changes.
    val executorState = remember {
        Application.rcLink.rc.flatMapLatest { rc ->
            rc?.aircraft?.flatMapLatest { aircraft ->
                (aircraft?.missionExecutor as? CompositeMissionExecutor)?.activeExecutorTarget
                    ?: flowOf(CompositeMissionExecutor.ExecutorTarget.Aircraft.takeIf { aircraft != null })
            } ?: flow { emit(null) }
        }
    }.collectAsState(null)

    // Follows the same controller and aircraft chain to the mission upload state, emitting null
    // when either is absent.
    val uploadingState = remember {
        Application.rcLink.rc.flatMapLatest { rc ->
            rc?.aircraft?.flatMapLatest { aircraft -> aircraft?.uploadingState ?: flowOf(null) } ?: flow { emit(null) }
        }
    }.collectAsState(null)

    // Three guards must all pass before anything is drawn: the mission is Uploaded, an executor is
    // known, and it is not Unknown.
    if (uploadingState.value !is MissionUploadingState.Uploaded) return
    val executor = executorState.value ?: return
    if (executor == CompositeMissionExecutor.ExecutorTarget.Unknown) return

    Row(
        modifier = modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            modifier = Modifier.size(18.dp),
            imageVector = when (executor) {
                // Unknown has already returned, so the else branch is reached only by targets
                // other than Aircraft, Skyhub and Unknown.
                CompositeMissionExecutor.ExecutorTarget.Aircraft -> ImageVector.vectorResource(R.drawable.uav_settings)
                CompositeMissionExecutor.ExecutorTarget.Skyhub -> ImageVector.vectorResource(R.drawable.skyhub)
                else -> Icons.Default.QuestionMark
            },
            contentDescription = "",
            tint = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface
        )
        // Label and icon use the same branches so they always name the same executor.
        Text(
            text = when (executor) {
                CompositeMissionExecutor.ExecutorTarget.Aircraft -> stringResource(R.string.aircraft)
                CompositeMissionExecutor.ExecutorTarget.Skyhub -> stringResource(R.string.skyhub)
                else -> stringResource(R.string.unknown)
            },
            color = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp
        )
    }
}

// Shows the battery index, power, voltage, temperature and current.
// Each value follows the connected remote controller's aircraft and is null while there is none.
@Composable
private fun BatteryCard(
    modifier: Modifier = Modifier,
    index: Int,
    battery: Battery,
) {
    // Each of the four flows follows controller then aircraft, and on every aircraft emission
    // re-subscribes to the given battery's flow. Only a null controller, or a controller without
    // an aircraft flow, yields null; the Battery object comes from the caller.
    val batteryCurrent = remember {
        Application.rcLink.rc
            .transformLatest { controller ->
                emitAll(
                    controller?.aircraft
                        ?.transformLatest { emitAll(battery.current) }
                        ?: flow<Float?> { emit(null) }
                )
            }
    }.collectAsState(null)

    // Same chain as the current, reading battery.temperature.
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

    // Same chain, reading battery.remainingPowerLevel for the power line.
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

    // Same chain, reading battery.voltage.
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
        // The index is zero-based, so the first battery in the list is labelled 1.
        Text(
            text = stringResource(R.string.battery_info_number, index + 1),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The capacity value goes through toPercentString even while it is still null.
        Text(
            text = stringResource(
                R.string.battery_info_power,
                batteryCapacityPercent.value.toPercentString()
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        // A missing value is replaced by "--", so the format argument is either a Float or a
        // String.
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

/**
 * Shows the RC label and the link quality as a percentage. The default 1f applies only when the
 * argument is omitted; TopBar passes null before the first value, which renders "--%".
 */
@Composable
private fun RcLinkQuality(
    modifier: Modifier = Modifier,
    quality: Float? = 1f,
    isActive: Boolean = false
) {
    // toPercentString is reached only for a non-null quality; the "%" sign is appended in the text
    // below.
    val rawPercent = quality?.toPercentString() ?: "--"
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.rc),
            color = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "$rawPercent%",
            color = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Formats a Duration as mm:ss, with hours added only when non-zero. For example 65 s gives
 * "01:05", and 3725 s gives hours 1, minutes 2, seconds 5, so "%2d:" yields " 1:" and the text is
 * " 1:02:05".
 */
@Composable
private fun FlightTime(
    modifier: Modifier = Modifier,
    flightTime: Duration? = null,
    isActive: Boolean = false
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Outlined.Timer,
            contentDescription = null,
            tint = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface,
        )

        Text(
            text = flightTime?.toComponents { hours, minutes, seconds, _ ->
                buildString {
                    if (hours > 0) append("%2d:".format(hours))
                    append("%02d:%02d".format(minutes, seconds))
                }
            } ?: "--",
            color = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Error-coloured badge that TopBar shows only while the simulator flag is true.
 */
@Composable
private fun SimulatorBadge(
    modifier: Modifier = Modifier,
) {
    Badge(
        modifier = modifier,
        containerColor = m3Error,
        contentColor = m3OnError,
    ) {
        Text(text = stringResource(R.string.simulator))
    }
}

/**
 * Stacks UgCS and Skyhub status dots from ConnectionViewModel's state, and the whole column is one
 * tap target for the server list dialog.
 */
@Composable
private fun ConnectionStatus(
    model: ConnectionViewModel = koinViewModel(),
    isActive: Boolean = false
) {
    val state by model.uiState.collectAsState()
    // Used with indication = null so the tap shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val showDialog = remember { mutableStateOf(false) }

    // The dialog is shown once per click; the flag is reset right after showing it
    if (showDialog.value) {
        ShowServerListDialog(model)
        showDialog.value = false
    }

    Column(
        modifier = Modifier
            .padding(horizontal = 5.dp)
            .fillMaxHeight()
            .clickable (
                interactionSource = interactionSource,
                indication = null
            ) {
                showDialog.value = true
            }
        ,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // Here ConnectionStatus is the imported state class, built from a connected flag and a
        // label.
        StatusElement(
            type = IndicatorType.Ugcs,
            status = ConnectionStatus(state.ucsConnected, stringResource(R.string.ugcs)),
            isInParkingMode = isActive
        )
        StatusElement(
            type = IndicatorType.Skyhub,
            status = ConnectionStatus(state.skyHubConnected, stringResource(R.string.skyhub)),
            isInParkingMode = isActive
        )
    }
}

/**
 * isInParkingMode receives TopBar's simulator flag and changes only the text colour.
 */
@Composable
private fun StatusElement(
    type: IndicatorType,
    status: ConnectionStatus,
    isInParkingMode: Boolean = false
) {
    val ucsFacade = koinInject<UcsFacade>()
    // Each element collects UcsFacade events itself and keeps only the latest one, starting from
    // null.
    val event by ucsFacade.events.collectAsState(null)

    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Canvas(
           modifier = Modifier
                .size(10.dp)
        ) {
            // UgCS is red when disconnected, the warning colour when the latest facade event is a
            // vehicle registration failure, and OK otherwise; that warning stays until another
            // event replaces it. Skyhub has only the OK and critical colours.
            val color = when (type) {
                IndicatorType.Ugcs -> {
                    when {
                        !status.isConnected -> Color.Red
                        event is UcsFacade.Event.VehicleRegistrationFailed ->
                            AlertWarning
                        else -> AlertOk
                    }
                }
                IndicatorType.Skyhub -> {
                    if (status.isConnected) AlertOk else AlertCritical
                }
            }
            // drawCircle with no radius fills the 10 dp canvas.
            drawCircle(
                color = color
            )
        }
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = status.name,
            style = MaterialTheme.typography.bodySmall,
            color = if(isInParkingMode) Color.White else MaterialTheme.colorScheme.onSurface
        )
    }
}

// Battery status: icon, charge percentage and voltage; nothing is drawn until a charge level is known.
@Composable
private fun BatteryStatus(
    modifier: Modifier = Modifier,
    battery: Battery,
    isActive: Boolean = false
) {
    // Both states start as null; the remember blocks take the flows of the battery passed on first
    // composition.
    val batteryPowerLevelState = remember { battery.remainingPowerLevel }.collectAsState(initial = null)
    val batteryVoltageState = remember { battery.voltage }.collectAsState(initial = null)

    // One tint serves the icon and both texts, white while the simulator flag is true.
    val tintColor = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val batteryPowerLevel = batteryPowerLevelState.value
        if (batteryPowerLevel != null) {
            // The power level is multiplied by 100 and rounded for the icon, so 0.756 gives level
            // 76.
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

                val voltage = batteryVoltageState.value
                // The voltage is shown with two decimals in the default locale, so 15.2 gives
                // "15.20 V", and a missing voltage gives "-- V".
                Text(
                    text = String.format("%s V", if (voltage != null) String.format("%.2f", voltage) else "--"),
                    color = tintColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// RTK GPS status widget: an icon that reflects the RTK connection state, with the satellite
// count and an optional fixed-position marker, wired to a click callback.
@Composable
private fun RtkGpsStatus(
    isPositioningEnabled: Boolean,
    rtkState: RtkState,
    satellites: Int? = null,
    isActive: Boolean = false,
    model: AircraftSettingsViewModel = koinViewModel(),
    onClick: () -> Unit = {}
) {
    val interactionSource = remember { MutableInteractionSource() }

    // collectAsState without an initial value needs a StateFlow; the settings inside may still be
    // null.
    val featuresSettings by model.experimentalFeatures.collectAsState()
    // Counts only when the light-theme feature is present and enabled; a missing set or feature
    // gives false.
    val shouldUseLightTheme =
        featuresSettings?.set?.filterIsInstance<ExperimentalFeature.UseLightTheme>()?.firstOrNull()?.enabled
            ?: false

    // Recomputed only when one of the five keys changes, so the drawable lookup does not run on
    // every recomposition.
    val statusIcon =
        remember(
            isPositioningEnabled,
            rtkState,
            satellites,
            shouldUseLightTheme,
            isActive
        ) {
            // When isActive is true the drawable lookup always gets false for its light flag,
            // so the experimental light-theme setting only changes the icon when isActive is
            // false.
            getStatusDrawable(
                isPositioningEnabled,
                rtkState,
                satellites,
                if (isActive) false else shouldUseLightTheme
            )
        }

    Row(
        modifier =
            Modifier
                .clickable(
                    interactionSource,
                    indication = null
                ) { onClick() },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The icon takes the full bar height; the text column beside it is centered vertically.
        Image(
            painterResource(statusIcon),
            contentDescription = "",
            modifier =
                Modifier.fillMaxHeight()
        )

        Column(modifier = Modifier.align(Alignment.CenterVertically)) {
            Row(verticalAlignment = Alignment.Top) {
                // The RTK label appears only while positioning is enabled, before the satellite
                // count.
                if (isPositioningEnabled) {
                    Text(
                        stringResource(R.string.rtk_icon_text),
                        color = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(modifier = Modifier.width(2.dp))
                }

                // Null or negative counts display as "0". For example -1 shows "0", while
                // getStatusDrawable maps -1 to the plain satellite icon.
                Text(
                    if (satellites != null && satellites >= 0) satellites.toString() else "0",
                    color = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The fixed marker needs all three conditions: positioning enabled, Connected, and
            // isFixed.
            if (isPositioningEnabled && rtkState is RtkState.Connected && rtkState.isFixed) {
                // The fixed marker sits under the label row at 12 dp high.
                Image(
                    painterResource(R.drawable.gps_fixed_svg),
                    contentDescription = "",
                    modifier =
                        Modifier.height(12.dp)
                )
            }
        }
    }
}

// Picks the base station icon when positioning is enabled, otherwise the satellite icon by satellite count.
@DrawableRes
internal fun getStatusDrawable(
    isPositioningEnabled: Boolean,
    rtkConnectionState: RtkState,
    satellitesCount: Int?,
    isLightTheme: Boolean
) = when {
    // With positioning on, the satellite count is ignored and the RTK state alone picks a base
    // station icon. The inner when has no else, so it compiles only while its branches cover every
    // RtkState.
    isPositioningEnabled -> {
        when (rtkConnectionState) {
            is RtkState.Connected -> {
                if (rtkConnectionState.isFixed)
                    // The _dark drawables are chosen whenever isLightTheme is true, in every
                    // branch.
                    if (isLightTheme) R.drawable.base_station_fixed_dark else R.drawable.base_station_fixed
                else
                    if (isLightTheme) R.drawable.base_station_connected_dark else R.drawable.base_station_connected
            }

            RtkState.Disabled,
            is RtkState.Other -> {
                // Disabled and Other share the disconnected icon.
                if (isLightTheme) R.drawable.base_station_disconnected_dark else R.drawable.base_station_disconnected
            }
        }

    }

    else -> {
        // Ranges are checked top-down: 12 gives ok, 9 gives warning, 7 gives critical, and null or
        // a negative count gives the plain icon.
        when {
            satellitesCount == null -> if (isLightTheme) R.drawable.satellite_dark else R.drawable.satellite
            satellitesCount in 10..Int.MAX_VALUE -> if (isLightTheme) R.drawable.satellite_ok_dark else R.drawable.satellite_ok
            satellitesCount in 8..9 -> if (isLightTheme) R.drawable.satellite_warning_dark else R.drawable.satellite_warning
            satellitesCount in 0..7 -> if (isLightTheme) R.drawable.satellite_critical_dark else R.drawable.satellite_critical
            else -> if (isLightTheme) R.drawable.satellite_dark else R.drawable.satellite
        }
    }
}

/**
 * Toggles a dropdown that opens the route library or the menu panel. The icon shows a close symbol
 * while the Menu panel is open; tapping it does not change openedPanel.
 */
@Composable
private fun MenuButton(
    modifier: Modifier = Modifier,
    openedPanel: MutableState<MainActivity.OpenedPanel>,
    isActive: Boolean = false
) {
    val interactionSource = remember { MutableInteractionSource() }
    val scope = currentKoinScope()
    // Fetched from the current Koin scope and cached per scope, like in TopBar.
    val dialogController = remember(scope) { scope.get<DialogController>() }
    // Local expanded state of the dropdown, separate from openedPanel.
    var isOpened by remember { mutableStateOf(false) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The caller's modifier is applied to both the Box and this Icon, so the icon also gets
        // the full height and 36 dp width.
        Icon(
            painter = if (openedPanel.value == MainActivity.OpenedPanel.Menu) {
                painterResource(R.drawable.close_settings)
            } else {
                painterResource(R.drawable.ic_menu)
            },
            contentDescription = stringResource(R.string.menu),
            modifier = modifier
                .padding(
                    horizontal = 0.dp,
                    vertical = 5.dp
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        isOpened = !isOpened
                        dialogController.close()
                    }
                ),
            tint = if (isActive) Color.White else MaterialTheme.colorScheme.onSurface,
        )

        // Dismissing outside only collapses the dropdown; each item also collapses it after
        // setting openedPanel.
        DropdownMenu(
            expanded = isOpened,
            onDismissRequest = { isOpened = false },
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        ) {
            // Mission route library panel
            DropdownMenuItem(
                text = {
                    MenuItem(
                        iconRes = R.drawable.ic_mission_route_library,
                        nameRes = R.string.library
                    )
                },
                onClick = {
                    openedPanel.value = MainActivity.OpenedPanel.MissionRouteLibrary
                    isOpened = false
                }
            )

            // Menu Panel
            DropdownMenuItem(
                text = {
                    MenuItem(
                        iconRes = R.drawable.ic_menu,
                        nameRes = R.string.menu
                    )
                },
                onClick = {
                    openedPanel.value = MainActivity.OpenedPanel.Menu
                    isOpened = false
                }
            )
        }
    }
}

// Reads the current experimental feature settings from their state holder.
private fun experimentalFeaturesOf(
    settings: State<ExperimentalFeatures>
): ExperimentalFeatures = settings.value

// Battery info dialog: shows the current battery set in a semi-transparent scaffold.
@Composable
private fun ShowBatteryInfoDialog(dialogController: DialogController, batteriesViewModel: BatteriesViewModel) {
    // The content lambda is handed to ShowDialog with DialogType.BatteryInfo, which places it with
    // dialogModifier. It collects the full battery list from the view model, and Cancel closes it
    // through hideDialog.
    ShowDialog(dialogController, DialogType.BatteryInfo) { dialogModifier ->
        val batterySet by batteriesViewModel.batteries.collectAsState()
        // Created inside the dialog content, so the scroll position lives only while the dialog is
        // shown.
        val state: ScrollState = rememberScrollState()

        Scaffold(
            modifier = dialogModifier.then(
                Modifier
                    .clip(rounded12)
                    .width(450.dp)
                    .fillMaxHeight()
                    .alpha(0.85f)
            ),
            topBar = {
                Text(stringResource(R.string.battery_set))
            },
            bottomBar = {
                TextButton(onClick = { dialogController.hideDialog() }) {
                    // Uses the platform's built-in cancel string.
                    Text(stringResource(android.R.string.cancel))
                }
            }) { paddingValues ->
            BatterySetModal(
                batterySet = batterySet,
                scrollState = state,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            )
        }
    }
}

// The batteries of the set, one card each, in a scrolling column.
@Composable
private fun BatterySetModal(
    batterySet: List<Battery>,
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding, so the 16 dp padding scrolls with the cards.
    Column(
        modifier = modifier
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The list position becomes the card's index, shown one-based on the card.
        batterySet.forEachIndexed { index, battery ->
            BatteryCard(index = index, battery = battery)
        }
    }
}

// A row of the menu button's dropdown: icon and name.
@Composable
private fun MenuItem(
    @DrawableRes iconRes: Int,
    @StringRes nameRes: Int,
) {
    // The icon has no content description because the name text beside it labels the item.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tinted onSurface regardless of the simulator flag, since the dropdown uses its own
        // surfaceContainer background.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
        Text(text = stringResource(nameRes), color = MaterialTheme.colorScheme.onSurface)
    }
}
