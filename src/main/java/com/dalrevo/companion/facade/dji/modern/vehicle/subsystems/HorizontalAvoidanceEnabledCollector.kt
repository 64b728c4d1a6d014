/*
 * Reduces each perception update to its horizontal obstacle avoidance flag and passes that flag
 * downstream, one per update, suspending until it is accepted.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.manager.aircraft.perception.data.PerceptionInfo

import kotlinx.coroutines.flow.FlowCollector

internal class HorizontalAvoidanceEnabledCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<PerceptionInfo> {
    override suspend fun emit(value: PerceptionInfo) {
        downstream.emit(value.isHorizontalObstacleAvoidanceEnabled)
    }
}
