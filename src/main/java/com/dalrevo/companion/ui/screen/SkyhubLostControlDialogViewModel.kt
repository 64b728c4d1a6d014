package com.dalrevo.companion.ui.screen

import androidx.lifecycle.ViewModel
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The warning shown when the Skyhub that guided the flight is lost: the pilot takes manual
 * control or sends the aircraft home.
 */
class SkyhubLostControlDialogViewModel(private val rcLink: RcLink) : ViewModel() {

    data class UiState(val showSkyhubLostControlWarning: Boolean = true)

    private val mutableUiState = MutableStateFlow(UiState())

    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    fun switchDialog() {
        mutableUiState.update { UiState(!it.showSkyhubLostControlWarning) }
    }

    suspend fun takeManualControl() {
        flightController()?.switchToManual()
    }

    suspend fun returnToHome() {
        flightController()?.returnHome()
    }

    private suspend fun flightController(): FlightController? =
        rcLink.listenAircraft().first()?.flightController
}
