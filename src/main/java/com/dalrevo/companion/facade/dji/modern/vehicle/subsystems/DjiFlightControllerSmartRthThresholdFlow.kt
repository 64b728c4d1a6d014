/*
 * Adapts an untyped upstream flow into a flow of nullable float thresholds, handing every element
 * to the matching collector class.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerSmartRthThresholdFlow(private val upstream: Flow<*>) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        upstream.collect(DjiFlightControllerSmartRthThresholdFlowCollector(collector))
    }
}
