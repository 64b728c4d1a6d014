/*
 * Adapts a flow of SDK avoidance modes into a flow of facade avoidance types, and nothing runs
 * until collect is called.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance

import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AvoidanceTypeFlow(
    private val upstream: Flow<ObstacleAvoidanceType>
) : Flow<ObstacleAvoidance.AvoidanceType> {
    override suspend fun collect(collector: FlowCollector<ObstacleAvoidance.AvoidanceType>) {
        // Each collection wraps its own mapper around the caller's collector, so separate
        // collections share no state.
        upstream.collect(AvoidanceTypeCollector(collector))
    }
}
