package com.dalrevo.companion.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.facade.rtk.RtkState
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The RTK module of the current aircraft as the screens show it. */
data class RtkUIState(
    val positioningEnabled: Boolean = false,
    val rtkState: RtkState = RtkState.Disabled,
)

/**
 * The RTK module of the current aircraft. Built without arguments (also by the default view-model
 * factory), so it takes the RC link from Koin.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RtkViewModel : ViewModel(), KoinComponent {

    /** Disabled while there is no aircraft or RTK module. */
    val uiState: StateFlow<RtkUIState> = get<RcLink>().listenAircraft()
        .flatMapLatest { it?.rtk ?: flowOf(null) }
        .flatMapLatest { rtk ->
            rtk?.let { combine(it.isPositioningEnabled, it.state) { enabled, state -> RtkUIState(enabled == true, state) } }
                ?: flowOf(RtkUIState())
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, RtkUIState())
}
