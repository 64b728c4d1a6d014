package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiObstacleAvoidanceKnownTypeFlow(
    private val upstream: Flow<ObstacleAvoidanceType?>
) : Flow<ObstacleAvoidanceType> {

    override suspend fun collect(collector: FlowCollector<ObstacleAvoidanceType>) {
        // Cold flow: every collect starts a new collection of upstream through a fresh
        // DjiObstacleAvoidanceKnownTypeCollector.
        upstream.collect(DjiObstacleAvoidanceKnownTypeCollector(collector))
    }
}
