/*
 * Adapts a flow of arbitrary values into a flow of nullable strings. Each collect call routes
 * every source value through a new DjiFlightControllerStringFlowCollector wrapping the downstream
 * collector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerStringFlow(
    private val source: Flow<Any?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(DjiFlightControllerStringFlowCollector(collector))
    }
}
