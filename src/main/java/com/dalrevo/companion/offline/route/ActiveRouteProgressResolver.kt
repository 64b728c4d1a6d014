/*
 * Turns the aircraft stream of an RC link into one hot StateFlow of waypoint-mission progress.
 * Each new aircraft value switches to that aircraft's execution state and drops the previous
 * one's. Any state other than an executing waypoint mission maps to null. The flow is shared
 * eagerly in the class's own scope, so it runs from construction until close.
 */
package com.dalrevo.companion.offline.route

import com.dalrevo.companion.utils.log.logErrors
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The progress of the route the current aircraft flies: the mission and the native waypoint it
 * heads to; null while it flies none.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ActiveRouteProgressResolver(rcLink: RcLink) : AutoCloseable {

    /**
     * currentWaypointIndex is the mission state's currentCommandIndex, passed through unchanged.
     */
    data class ActiveRouteProgress(val missionId: Int, val currentWaypointIndex: Int)

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    /**
     * For example, an aircraft executing waypoint mission 7 at command 3 gives
     * ActiveRouteProgress(7, 3). A null aircraft or any other state gives null. Eagerly starts
     * collecting at construction, with null until the first state arrives.
     */
    val progress: StateFlow<ActiveRouteProgress?> = rcLink.listenAircraft()
        .flatMapLatest { it?.executionState ?: flowOf(null) }
        .map { state ->
            (state as? MissionExecutionState.Executing.WaypointMission)
                ?.let { ActiveRouteProgress(it.missionId, it.currentCommandIndex) }
        }
        .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    override fun close() {
        // After this, progress keeps its last value but no longer updates.
        coroutineScope.cancel()
    }
}
