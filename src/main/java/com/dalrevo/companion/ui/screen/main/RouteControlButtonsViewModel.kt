package com.dalrevo.companion.ui.screen.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.offline.route.OpenedRoute
import com.dalrevo.companion.offline.route.RouteLibrary
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The route buttons of the main screen: which ones the aircraft's route state calls for (the
 * opened route, the uploaded one, the one it flies or has paused), and their commands.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RouteControlButtonsViewModel(
    rcLink: RcLink,
    private val library: RouteLibrary,
) : ViewModel() {

    sealed class RouteControlButtonsState {
        data object NoOpenedRoute : RouteControlButtonsState()
        data class RouteOpened(val route: OpenedRoute) : RouteControlButtonsState()
        data class RouteUploaded(val mission: AircraftMission) : RouteControlButtonsState()
        data class ExecutingRoute(val state: MissionExecutionState.Executing) : RouteControlButtonsState()
        data class RoutePaused(val state: MissionExecutionState.Paused) : RouteControlButtonsState()
    }

    private val aircraft = rcLink.listenAircraft().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val aircraftConnected: Flow<Boolean> = aircraft.getAircraftAvailable()

    /** The aircraft's route state wins over the opened route. */
    val buttonsState: Flow<RouteControlButtonsState> = aircraft.flatMapLatest { aircraft ->
        if (aircraft == null) {
            flowOf(RouteControlButtonsState.NoOpenedRoute)
        } else {
            combine(library.openedRoute, aircraft.uploadingState, aircraft.executionState) { opened, uploading, execution ->
                when {
                    execution is MissionExecutionState.Executing -> RouteControlButtonsState.ExecutingRoute(execution)
                    execution is MissionExecutionState.Paused -> RouteControlButtonsState.RoutePaused(execution)
                    uploading is MissionUploadingState.Uploaded -> RouteControlButtonsState.RouteUploaded(uploading.mission)
                    opened != null -> RouteControlButtonsState.RouteOpened(opened)
                    else -> RouteControlButtonsState.NoOpenedRoute
                }
            }
        }
    }

    fun startRoute() = launch(FlightController::switchToAuto)

    /** Stops the route the aircraft flies, and gives the control back to the pilot. */
    fun stopRoute() = launch(FlightController::switchToManual)

    fun resumeRoute() = launch(FlightController::resume)

    /** Removes the uploaded route from the aircraft. */
    suspend fun cancelUploadedRoute() = execute(FlightController::cancelUploadedMission)

    suspend fun pauseRoute() = execute(FlightController::pause)

    private fun launch(command: suspend (FlightController) -> Unit) {
        viewModelScope.launch { execute(command) }
    }

    /** Runs [command] on the aircraft; a failure is already told in the vehicle log. */
    private suspend fun execute(command: suspend (FlightController) -> Unit) {
        val flightController = aircraft.value?.flightController ?: return
        try {
            command(flightController)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "Route command failed.")
        }
    }
}
