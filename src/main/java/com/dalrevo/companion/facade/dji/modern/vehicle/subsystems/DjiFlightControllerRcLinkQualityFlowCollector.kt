/*
 * Turns each upstream value into exactly one downstream emission, in the same order.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.FlowCollector

/**
 * Percent to fraction: 25 becomes 0.25; null passes through.
 */
internal class DjiFlightControllerRcLinkQualityFlowCollector(
    private val collector: FlowCollector<Float?>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Dividing by 100f avoids integer division, so 7 gives 0.07 rather than 0.
        collector.emit(value?.let { it / 100f })
    }
}
