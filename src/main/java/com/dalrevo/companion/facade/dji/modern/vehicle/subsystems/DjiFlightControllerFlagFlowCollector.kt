/*
 * Forwards each upstream flag downstream as a non-null boolean.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerFlagFlowCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Null becomes false, so downstream never sees null and cannot tell it from an explicit
        // false.
        val isActive = value as Boolean? ?: false
        collector.emit(isActive)
    }
}
