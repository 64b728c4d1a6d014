/*
 * Follows the route-upload state of whichever aircraft is current, switching streams through
 * flatMapLatest when the aircraft changes. The state is exposed wrapped in UiState as an eagerly
 * started state flow.
 */
package com.dalrevo.companion.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The route upload of the current aircraft.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MissionViewModel(rcLink: RcLink) : ViewModel() {

    /** [uploadState] is null while there is no aircraft. */
    data class UiState(val uploadState: MissionUploadingState? = null)

    /**
     * No aircraft yields UiState(null), the same value the flow starts with.
     */
    val uiState: StateFlow<UiState> = rcLink.listenAircraft()
        .flatMapLatest { it?.uploadingState ?: flowOf(null) }
        .map(::UiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState())
}
