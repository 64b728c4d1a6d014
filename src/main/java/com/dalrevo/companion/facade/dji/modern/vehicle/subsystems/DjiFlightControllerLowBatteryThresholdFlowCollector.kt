/*
 * Divides each incoming integer by 100 as a float and forwards the result.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerLowBatteryThresholdFlowCollector(
    private val collector: FlowCollector<Float?>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // For example, 20 becomes 0.2; null is passed through unchanged.
        collector.emit(value?.let { it.toFloat() / 100 })
    }
}
