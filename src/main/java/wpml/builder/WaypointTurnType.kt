package wpml.builder

/**
 * PointBuilder.build() requires a positive corner radius for Straight and Spline.
 */
enum class WaypointTurnType {
    StopAndTurn,
    Straight,
    Spline
}
