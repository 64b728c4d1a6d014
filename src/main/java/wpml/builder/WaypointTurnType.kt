/*
 * Names the waypoint turn behaviours PointBuilder accepts and converts each to its
 * WaypointTurnMode; the exhaustive when fails compilation until any new constant is mapped.
 */
package wpml.builder

import wpml.mapping.WaypointTurnMode

enum class WaypointTurnType {
    StopAndTurn,
    Straight,
    Spline
}

fun WaypointTurnType.toWpmlModel(): WaypointTurnMode {
    return when (this) {
        WaypointTurnType.StopAndTurn -> WaypointTurnMode.STOP_AND_TURN
        WaypointTurnType.Straight -> WaypointTurnMode.STRAIGHT
        WaypointTurnType.Spline -> WaypointTurnMode.SPLINE
    }
}
