/*
 * Forwards only the downward obstacle avoidance flag from each perception update, suspending until
 * the downstream collector takes it.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.manager.aircraft.perception.data.PerceptionInfo

import kotlinx.coroutines.flow.FlowCollector

private class DownwardAvoidanceEnabledCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<PerceptionInfo> {
    override suspend fun emit(value: PerceptionInfo) {
        downstream.emit(value.isDownwardObstacleAvoidanceEnabled)
    }
}
