/*
 * Turns an upstream Int? flow into a Float? flow; each collect subscribes to the upstream again
 * with a new collector, so separate collections share nothing.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerRcLinkQualityFlow(
    private val flow: Flow<Int?>
) : Flow<Float?> {
    /**
     * Each upstream Int? goes to DjiFlightControllerRcLinkQualityFlowCollector, which emits
     * Float? values downstream.
     */
    override suspend fun collect(collector: FlowCollector<Float?>) {
        flow.collect(
            DjiFlightControllerRcLinkQualityFlowCollector(
                collector = collector,
            )
        )
    }
}
