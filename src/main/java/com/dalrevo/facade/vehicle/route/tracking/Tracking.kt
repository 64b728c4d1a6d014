package com.dalrevo.facade.vehicle.route.tracking

import com.dalrevo.facade.route.Location
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.max

/**
 * Tells when the vehicle has completed the uploaded route.
 */
interface MissionCompletionTracker {
    val isCompleted: Flow<Boolean>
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
 * acceptance radius of it.
 */
class MissionCompletionTrackerByDroneLocation(
    aircraftLocation: Flow<Location?>,
    executionState: Flow<MissionExecutionState>,
    finishedWaypoint: Waypoint,
    acceptanceRadius: AcceptanceRadius
) : MissionCompletionTracker {

    override val isCompleted: Flow<Boolean> = combine(aircraftLocation, executionState) { location, state ->
        location != null &&
            state is MissionExecutionState.Executing.WaypointMission &&
            state.currentCommandIndex >= finishedWaypoint.index &&
            location.getHorizontalDistance(finishedWaypoint.location) <= acceptanceRadius.meters
    }.distinctUntilChanged()
}
