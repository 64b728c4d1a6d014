/*
 * Exposes the horizontal avoidance flag as its own flow by collecting the perception flow through
 * the flag collector on each collect call.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.manager.aircraft.perception.data.PerceptionInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HorizontalAvoidanceEnabledFlow(
    private val upstream: Flow<PerceptionInfo>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HorizontalAvoidanceEnabledCollector(collector))
    }
}
