package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.Application
import com.dalrevo.companion.ui.components.dialog.DialogController
import com.dalrevo.companion.ui.components.theme.deepPurple
import com.dalrevo.companion.ui.screen.main.LiveStreamStatusIndicator
import com.dalrevo.companion.ui.screen.main.MainActivity
import com.dalrevo.companion.ui.screen.menu.MenuPanel
import com.dalrevo.companion.ui.screen.menu.MenuViewModel
import com.dalrevo.companion.ui.viewmodels.BatteriesViewModel
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import com.dalrevo.companion.utils.listenRcLinkQuality
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.currentKoinScope
import org.koin.java.KoinJavaComponent

private const val SatelliteLevelCritical = 7

private const val SatelliteLevelWarning = 9

@Composable
fun TopBar(
    modifier: Modifier,
    openedPanel: MutableState<MainActivity.OpenedPanel>,
    batteriesViewModel: BatteriesViewModel = viewModel(),
    menuViewModel: MenuViewModel = viewModel(),
    rtkViewModel: RtkViewModel = koinViewModel(),
) {

    val rtkState = rtkViewModel.uiState.collectAsState()

    val dialogScope = currentKoinScope()
    // Keyed on the Koin scope, so the controller is looked up again only when the scope changes,
    // not on every recomposition.
    val dialogController = remember(dialogScope) {
        dialogScope.get<DialogController>()
    }

    // transformLatest cancels the previous aircraft's subscription when a new aircraft arrives.
    // Values from a replaced aircraft are therefore never shown. With no aircraft or no flight
    // controller the count is null. Values that are not Int also become null.
    val satellitesFlow = remember {
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                val fc = aircraft?.filterIsInstance<FlightController>()?.firstOrNull()
                emitAll(when {
                    aircraft == null -> flow { emit(null) }
                    fc == null -> flow { emit(null) }
                    else -> aircraft.flow
                        .filter { it.subsystem == fc }
                        .map { it.value as? Int }
                })
            }
    }
    val satellites = satellitesFlow.collectAsState(null)

    // Same shape as the satellite flow, but the value is cast to Boolean. A missing aircraft, a
    // missing controller or a non-Boolean value gives null, which every read below treats as
    // inactive through `== true`.
    val activeFlow = remember {
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            val fc = aircraft?.filterIsInstance<FlightController>()?.firstOrNull()
            emitAll(when {
                aircraft == null -> flow { emit(null) }
                fc == null -> flow { emit(null) }
                else -> aircraft.flow
                    .filter { it.subsystem == fc }
                    .map { it.value as? Boolean }
            })
        }
    }
    // Starts as false, so the bar uses the surface colour until the first value arrives.
    val isActive = activeFlow.collectAsState(false)

    val rcLinkQualityFlow = remember { listenRcLinkQuality() }
    val rcLinkQuality = rcLinkQualityFlow.collectAsState(null)

    // Both levels use transformLatest, so a new controller or aircraft cancels the old flightTime
    // subscription. Null at either level yields null, which hides FlightTime below.
    val flightTime = remember {
        KoinJavaComponent.get<RcLink>(RcLink::class.java).rc.transformLatest { controller ->
            emitAll(controller?.aircraft?.transformLatest { aircraft ->
                emitAll(aircraft?.flightTime ?: flowOf(null))
            } ?: flowOf(null))
        }
    }.collectAsState(null)

    val showBatteryDialog = remember {
        mutableStateOf(false)
    }

    // Converting to a set drops batteries that compare equal. The empty initial set draws no
    // battery until the first emission.
    val batteries = batteriesViewModel.batteries
        .map { batteries -> batteries.toSet() }
        .collectAsState(emptySet())

    // The dialog is opened once per click, then the request is reset.
    if (showBatteryDialog.value) {
        ShowBatteryInfoDialog(dialogController, batteriesViewModel)
        // Reset in the same composition, so the dialog is requested once per click, not on every
        // recomposition.
        showBatteryDialog.value = false
    }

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
            ConnectionStatus(isActive = isActive.value == true)

            RtkGpsStatus(
                isPositioningEnabled = rtkState.value.positioningEnabled,
                rtkState = rtkState.value.rtkState,
                satellites = satellites.value,
                isActive = isActive.value == true,
                onClick = remember(menuViewModel, openedPanel, dialogController) {{
                    menuViewModel.showMenu(MenuPanel.RTK)
                    openedPanel.value = MainActivity.OpenedPanel.Menu
                    // Shows the RTK menu panel, then closes any dialog that is currently open.
                    dialogController.close()
                }}
            )

            RcLinkQuality(
                modifier = Modifier.fillMaxHeight(),
                quality = rcLinkQuality.value,
                isActive = isActive.value == true
            )
            ActiveExecutor(isActive = isActive.value == true)
        }

        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            batteries.value.forEach { battery ->
                BatteryStatus(
                    modifier = Modifier.clickable {
                        // Every battery sets the same flag, so tapping any of them opens one
                        // dialog built from the whole view model.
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
            LiveStreamStatusIndicator(
                modifier = Modifier.fillMaxHeight()
            )

            // Shown only while a flight time is known.
            flightTime.value?.let { duration ->
                FlightTime(
                    flightTime = duration,
                    isActive = isActive.value == true,
                )
            }

            if (isActive.value == true) {
                SimulatorBadge()
            }

            Spacer(modifier = Modifier.width(4.dp))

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
