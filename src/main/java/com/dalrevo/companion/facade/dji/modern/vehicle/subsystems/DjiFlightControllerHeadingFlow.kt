/*
 * Wraps an Attitude flow as a Float flow, routing each source value through the heading collector,
 * which converts it before it reaches the caller.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.Attitude
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerHeadingFlow(
    private val flow: Flow<Attitude?>
) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        flow.collect(
            DjiFlightControllerHeadingFlowCollector(
                collector = collector,
            )
        )
    }
}
