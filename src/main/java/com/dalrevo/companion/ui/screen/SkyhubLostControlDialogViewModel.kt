package com.dalrevo.companion.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The warning shown when the aircraft hovers out of the pilot's control after losing the Skyhub
 * that guided it: its two ways out, manual control and return to home. Once the pilot has chosen,
 * the warning stays hidden until control is lost again.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class SkyhubLostControlDialogViewModel(rcLink: RcLink) : ViewModel() {

    data class UiState(val showSkyhubLostControlWarning: Boolean = true)

    private val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    private val aircraft: StateFlow<Aircraft?> = listenAircraft(rcLink)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch {
            aircraft
                .flatMapLatest { it?.autopilot?.state ?: flowOf(null) }
                .map { it is AutopilotState.Hovering && !it.controllable }
                .distinctUntilChanged()
                .filter { it }
                .collect { mutableUiState.value = UiState(showSkyhubLostControlWarning = true) }
        }
    }

    fun switchDialog() {
        mutableUiState.value = UiState(!mutableUiState.value.showSkyhubLostControlWarning)
    }

    suspend fun manualControl() = act { it.flightController.switchToManual() }

    suspend fun returnToHome() = act { it.flightController.returnHome() }

    /**
     * A failed action keeps the warning up, so the pilot may try again.
     */
    private suspend fun act(action: suspend (Aircraft) -> Unit) {
        val aircraft = aircraft.value
        if (aircraft == null) {
            Timber.w("No aircraft to take control of.")
            return
        }
        runCatching { action(aircraft) }
            .onSuccess { mutableUiState.value = UiState(showSkyhubLostControlWarning = false) }
            .onFailure { Timber.e(it, "Taking control after the Skyhub was lost failed.") }
    }
}
