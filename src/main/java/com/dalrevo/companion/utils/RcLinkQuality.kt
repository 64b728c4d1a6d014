package com.dalrevo.companion.utils

import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import org.koin.java.KoinJavaComponent

/**
 * The RC link quality (0..1) of the current aircraft's flight controller; null while there is no
 * aircraft or no value yet.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun listenRcLinkQuality(rcLink: RcLink = KoinJavaComponent.get(RcLink::class.java)): Flow<Float?> =
    rcLink.listenAircraft().flatMapLatest { aircraft ->
        aircraft?.flow
            ?.filter { it.subsystem is FlightController && it.field.name == FlightController.RC_LINK_QUALITY_FIELD_ID }
            ?.map { it.value as? Float }
            ?.onStart { emit(null) }
            ?: flowOf(null)
    }
