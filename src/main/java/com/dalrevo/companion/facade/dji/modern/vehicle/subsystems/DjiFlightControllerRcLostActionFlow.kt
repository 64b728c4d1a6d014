/*
 * Converts a flow of SDK failsafe actions into a flow of the route layer's failsafe actions by
 * wrapping each downstream collector in the mapping collector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.FailsafeAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRcLostActionFlow(private val upstream: Flow<FailsafeAction?>) : Flow<com.dalrevo.facade.route.FailsafeAction?> {
    override suspend fun collect(collector: FlowCollector<com.dalrevo.facade.route.FailsafeAction?>) {
        upstream.collect(DjiFlightControllerRcLostActionFlowCollector(collector))
    }
}
