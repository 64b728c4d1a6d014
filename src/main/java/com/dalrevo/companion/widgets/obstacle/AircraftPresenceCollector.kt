package com.dalrevo.companion.widgets.obstacle

import com.dalrevo.facade.vehicle.Aircraft

import kotlinx.coroutines.flow.FlowCollector

/**
 * ### AircraftPresenceCollector
 *
 * Collector which maps an optional aircraft to a boolean presence value.
 */
class AircraftPresenceCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Aircraft?> {
    override suspend fun emit(value: Aircraft?) {
        // Emits on every upstream value, so consecutive nulls repeat false downstream.
        collector.emit(value != null)
    }
}
