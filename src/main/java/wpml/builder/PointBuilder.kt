/*
 * Collects one waypoint's coordinates, AMSL altitude, speed, turn type, optional corner radius and
 * actions through chained setters that each return the same builder, then build() turns them into
 * a kml.Location and a Point. Setters check speed and radius as they arrive, and build() checks
 * that the radius fits the chosen turn type. turnType() must be called before build().
 */
package wpml.builder

@Suppress("unused")
class PointBuilder private constructor() {
    private var lat = 0.0
    private var lon = 0.0
    private var altitude = 0.0
    private var speed = 0.0
    /**
     * Has no default value, so calling build() before turnType() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var turnType: WaypointTurnType

    /**
     * Null means no radius; build() discards any value for StopAndTurn.
     */
    private var cornerRadius: Double? = null

    /**
     * Kept in the order added.
     */
    private val actions = mutableListOf<Action>()

    companion object {
        fun create() = PointBuilder()
    }

    fun location(lat: Double, lon: Double): PointBuilder {
        this.lat = lat
        this.lon = lon
        return this
    }

    fun altitudeAmsl(altitudeAmsl: Double): PointBuilder {
        this.altitude = altitudeAmsl
        return this
    }

    fun speed(speed: Double): PointBuilder {
        // The negated comparison also rejects NaN, along with zero and negative values; error()
        // throws IllegalStateException.
        if (!(speed > 0)) {
            error("Speed cannot be less or equal 0.")
        }
        this.speed = speed
        return this
    }

    fun addAction(action: Action): PointBuilder {
        actions.add(action)
        return this
    }

    fun cornerRadius(cornerRadius: Double?): PointBuilder {
        // Null is accepted to clear the radius; otherwise NaN, zero and negative values are
        // rejected.
        if (cornerRadius != null &&
            !(cornerRadius > 0)
        ) {
            error("Corner radius cannot be less or equal 0.")
        }
        this.cornerRadius = cornerRadius
        return this
    }

    fun turnType(type: WaypointTurnType): PointBuilder {
        this.turnType = type
        return this
    }

    fun build(): Point {
        val location =
            kml.Location().let {
                it.latitude = lat
                it.longitude = lon
                it.altitude = altitude
                it
            }
        // Spline and Straight need a positive radius, e.g. Spline with no radius fails here, while
        // StopAndTurn passes with any radius.
        if (turnType == WaypointTurnType.Spline || turnType == WaypointTurnType.Straight) {
            if (cornerRadius == null || !(cornerRadius!! > 0)) {
                error("For $turnType should be specified corner radius")
            }
        }
        return Point(
            location = location,
            speed = speed,
            turnType = turnType,
            cornerRadius = if (turnType == WaypointTurnType.Spline || turnType == WaypointTurnType.Straight) {
                cornerRadius
            } else {
                null
            },
            actions = actions
        )
    }
}
