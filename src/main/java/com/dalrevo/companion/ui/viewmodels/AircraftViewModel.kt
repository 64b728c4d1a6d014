package com.dalrevo.companion.ui.viewmodels

import androidx.lifecycle.ViewModel
import com.dalrevo.companion.ui.state.AircraftData
import com.dalrevo.facade.vehicle.DeviceState
import com.dalrevo.facade.vehicle.Health
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * The state of the current remote controller's devices and the health reports of its aircraft.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AircraftViewModel(rcLink: RcLink) : ViewModel() {

    /** Unknown while no remote controller is connected. */
    val aircraftData: Flow<AircraftData> = rcLink.rc
        .flatMapLatest { it?.deviceState ?: flowOf(DeviceState.Unknown) }
        .map(::AircraftData)

    /** Empty while there is no aircraft. */
    val aircraftHealth: Flow<List<Health.Information>> = rcLink.listenAircraft()
        .flatMapLatest { it?.health?.information ?: flowOf(emptyList()) }
}
