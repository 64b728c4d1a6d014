package com.dalrevo.companion.ui.screen.main

import com.dalrevo.facade.vehicle.Aircraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// An aircraft counts as available as soon as one is present.
internal fun Flow<Aircraft?>.getAircraftAvailable(): Flow<Boolean> =
    map { it != null }
