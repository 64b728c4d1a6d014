package com.dalrevo.companion.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.Battery
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The batteries of the current aircraft (none while there is no aircraft). Built by the default
 * view-model factory, so it takes the RC link from Koin.
 */
class BatteriesViewModel : ViewModel(), KoinComponent {

    val batteries: StateFlow<List<Battery>> = get<RcLink>().listenAircraft()
        .map { aircraft -> aircraft?.batteries?.toList() ?: emptyList() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
}
