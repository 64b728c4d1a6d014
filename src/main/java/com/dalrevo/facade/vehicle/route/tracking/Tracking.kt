package com.dalrevo.facade.vehicle.route.tracking

import com.dalrevo.facade.route.Location
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Tells when the vehicle has completed the uploaded route.
 */
interface MissionCompletionTracker {
    val isCompleted: Flow<Boolean>

    /**
     * Whether the vehicle has completed the route so far.
     */
    val isMissionCompleted: Boolean
}

/**
 * A waypoint of a route: its location and zero-based index.
 */
data class Waypoint(val location: Location, val index: Int)

/**
 * How close (metres) the vehicle must come to a waypoint to count as having reached it.
 */
@JvmInline
value class AcceptanceRadius(val meters: Double) {
    companion object {
        private const val MIN_METERS = 1.0

        /**
         * Twice the distance flown at [speed] (m/s) between two telemetry updates at
         * [telemetryFrequency] Hz, and at least one metre.
         */
        fun resolve(speed: Double, telemetryFrequency: Int): AcceptanceRadius =
            AcceptanceRadius(max(MIN_METERS, 2 * speed / max(1, telemetryFrequency)))
    }
}

/**
 * The route is completed once the vehicle, flying towards the last waypoint, comes within the
 * acceptance radius of it; it stays completed from then on. Watching stops on [close].
 */
class MissionCompletionTrackerByDroneLocation(
    aircraftLocation: Flow<Location?>,
    executionState: Flow<MissionExecutionState>,
    finishedWaypoint: Waypoint,
    acceptanceRadius: AcceptanceRadius
) : MissionCompletionTracker, AutoCloseable {

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @Volatile
    private var completed = false

    override val isMissionCompleted: Boolean
        get() = completed

    override val isCompleted: Flow<Boolean> = combine(aircraftLocation, executionState) { location, state ->
        location != null &&
            state is MissionExecutionState.Executing.WaypointMission &&
            state.currentCommandIndex >= finishedWaypoint.index &&
            location.getHorizontalDistance(finishedWaypoint.location) <= acceptanceRadius.meters
    }.distinctUntilChanged()

    init {
        scope.launch {
            isCompleted.first { it }
            completed = true
        }
    }

    override fun close() {
        scope.cancel()
    }
}
