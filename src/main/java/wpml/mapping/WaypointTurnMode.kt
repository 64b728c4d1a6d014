/*
 * Turn modes whose names differ from their XML text, e.g. STRAIGHT is coordinateTurn.
 */
package wpml.mapping

enum class WaypointTurnMode(override val xmlValue: String) : WpmlEnum {
    STOP_AND_TURN("toPointAndStopWithDiscontinuityCurvature"),
    STRAIGHT("coordinateTurn"),
    SPLINE("toPointAndPassWithContinuityCurvature")
}
