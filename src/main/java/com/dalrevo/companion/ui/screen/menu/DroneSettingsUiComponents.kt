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

// Drone settings screen: a snackbar host and a scrollable column of settings
// sections. The obstacle avoidance section shows only when the aircraft
// supports it.
@Composable
fun DroneSettingsMenu(
    aircraftSettingsViewModel: AircraftSettingsViewModel = koinViewModel(),
    menuViewModel: MenuViewModel = viewModel(),
    orientationDistanceEditDialog: MutableState<AircraftSettingsViewModel.AvoidanceOrientation>,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so the flow chain is built once; a new flow on each recomposition would make
    // collectAsState restart its collection. flatMapLatest drops the previous controller's or
    // aircraft's subscription when a new one arrives.
    val oaSupport = remember {
        // A missing controller, aircraft or feature value all map to false, so unknown support is
        // treated as unsupported.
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

    lifecycleOwner.lifecycle.addObserver(aircraftSettingsViewModel)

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
            RTH(menuViewModel, aircraftSettingsViewModel)
            Battery(menuViewModel, aircraftSettingsViewModel)

            // Starts as false, so this section stays hidden until support is reported, and hides
            // again if the controller or aircraft goes away.
            if (oaSupport.value) {
                ObstacleAvoidance(menuViewModel, aircraftSettingsViewModel, orientationDistanceEditDialog)
            }
        }
    }
}
