package com.dalrevo.companion.ui.screen.main

import com.dalrevo.facade.vehicle.Aircraft
import kotlinx.coroutines.flow.FlowCollector

// Maps the current aircraft to whether one is present.
class AircraftPresenceCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Aircraft?> {

    override suspend fun emit(value: Aircraft?) {
        // Null emits false; every value is forwarded, so repeated values are not collapsed.
        collector.emit(value != null)
    }
}
