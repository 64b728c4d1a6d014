/*
 * Divides each incoming integer by 100 as a float and forwards the result downstream.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerCriticalBatteryThresholdFlowCollector(
    private val collector: FlowCollector<Float?>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // For example, 25 becomes 0.25; null is forwarded as null.
        collector.emit(value?.let { it.toFloat() / 100 })
    }
}
