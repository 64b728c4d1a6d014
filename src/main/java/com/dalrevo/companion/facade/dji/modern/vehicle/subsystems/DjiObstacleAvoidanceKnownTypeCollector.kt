package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on the avoidance types that are known; a missing type emits nothing.
 */
class DjiObstacleAvoidanceKnownTypeCollector(
    private val downstream: FlowCollector<ObstacleAvoidanceType>
) : FlowCollector<ObstacleAvoidanceType?> {
    override suspend fun emit(value: ObstacleAvoidanceType?) {
        if (value != null) downstream.emit(value)
    }
}
