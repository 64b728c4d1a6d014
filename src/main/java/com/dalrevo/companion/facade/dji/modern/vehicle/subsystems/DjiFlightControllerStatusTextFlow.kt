/*
 * Turns a Boolean source into status text, collecting it anew for each collector through
 * DjiFlightControllerStatusTextFlowCollector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerStatusTextFlow(
    val source: Flow<Boolean>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(DjiFlightControllerStatusTextFlowCollector(collector))
    }
}
