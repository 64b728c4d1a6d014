package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits true only for a true flag (as the simulator flag is read).
 */
class DjiFlightControllerSimulatorEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Boolean?> {
    override suspend fun emit(value: Boolean?) {
        collector.emit(value == true)
    }
}
