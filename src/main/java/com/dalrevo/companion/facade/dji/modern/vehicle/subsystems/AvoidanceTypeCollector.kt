/*
 * Maps each SDK obstacle avoidance mode to the facade's avoidance type and hands it to the wrapped
 * collector, one value out per value in.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance

import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType

import kotlinx.coroutines.flow.FlowCollector

internal class AvoidanceTypeCollector(
    private val downstream: FlowCollector<ObstacleAvoidance.AvoidanceType>
) : FlowCollector<ObstacleAvoidanceType> {
    override suspend fun emit(value: ObstacleAvoidanceType) {
        // This when is used as a value, so it must name every SDK constant, and a new constant
        // stops compilation here.
        val type = when (value) {
            ObstacleAvoidanceType.BRAKE -> ObstacleAvoidance.AvoidanceType.Break
            ObstacleAvoidanceType.BYPASS -> ObstacleAvoidance.AvoidanceType.Avoid
            ObstacleAvoidanceType.CLOSE -> ObstacleAvoidance.AvoidanceType.Disabled
        }
        downstream.emit(type)
    }
}
