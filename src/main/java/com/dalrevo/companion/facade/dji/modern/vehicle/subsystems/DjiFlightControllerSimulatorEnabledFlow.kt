package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts each value of source with DjiFlightControllerSimulatorEnabledFlowCollector. The source is
 * collected again for every collector, so nothing is shared between subscribers.
 */
class DjiFlightControllerSimulatorEnabledFlow(
    val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(DjiFlightControllerSimulatorEnabledFlowCollector(collector))
    }
}
