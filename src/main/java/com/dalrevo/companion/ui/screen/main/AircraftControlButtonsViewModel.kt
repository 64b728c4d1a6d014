package com.dalrevo.companion.ui.screen.main

import androidx.lifecycle.ViewModel
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Takeoff, landing and return home of the current aircraft, each offered while its autopilot
 * state allows it: takeoff when standing by ready, landing in the air under manual control,
 * return home in the air (as the ground station's return-home command).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AircraftControlButtonsViewModel(private val rcLink: RcLink) : ViewModel() {

    val aircraftConnected: Flow<Boolean> = rcLink.listenAircraft().map { it != null }

    private val autopilotState: Flow<AutopilotState?> =
        rcLink.listenAircraft().flatMapLatest { it?.autopilot?.state ?: flowOf(null) }

    val takeoffAvailable: Flow<Boolean> =
        autopilotState.map { it is AutopilotState.StandingBy && it.isReadyToTakeoff }

    val landAvailable: Flow<Boolean> = autopilotState.map { it is AutopilotState.Hovering }

    val returnToHomeAvailable: Flow<Boolean> =
        rcLink.listenAircraft().flatMapLatest { it?.flightController?.mayReturnHome ?: flowOf(false) }

    suspend fun takeoff() {
        flightController()?.takeoff()
    }

    suspend fun land() {
        flightController()?.land()
    }

    suspend fun returnToHome() {
        flightController()?.returnHome()
    }

    private suspend fun flightController(): FlightController? =
        rcLink.listenAircraft().first()?.flightController
}
