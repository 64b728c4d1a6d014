package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each value as its text; null passes through.
 */
class DjiFlightControllerStringFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(value?.toString())
    }
}
