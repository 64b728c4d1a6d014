package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.vehicle.route.ExecutorEvent
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Collects the upstream flow, forwarding its values to the downstream collector through the executor
internal suspend fun DjiMissionExecutor.transformEvents(
    flow: Flow<WaypointMissionExecuteState>,
    collector: FlowCollector<ExecutorEvent>
) {
    // Returns only after the upstream flow completes; any exception from collection propagates to
    // the caller.
    flow.collect(this.transformCollector(collector))
}
