package com.dalrevo.vsm.telemetry.known

/**
 * Whether the autopilot is flying the vehicle (ACTIVE) or idle on the ground (STANDBY).
 */
enum class AutopilotStatus { ACTIVE, STANDBY }

enum class ControlMode { Auto, Manual }

enum class FlightMode { Waypoints, Hold }

/**
 * Quality of a position fix, from none to an RTK fixed solution.
 */
enum class GpsFixType { NONE, FIX_2D, FIX_3D, RTK_FIXED }

/**
 * A horizontal position.
 */
data class LatLon(val latitude: Double, val longitude: Double)

/**
 * Obstacle distances around the vehicle: one reading per equal sector, clockwise from the nose.
 */
class DistanceCircle private constructor(val distances: List<UShort>) {

    /**
     * The angle each reading covers, in degrees; 0 for an empty circle.
     */
    val sectorAngle: Float
        get() = if (distances.isEmpty()) 0f else 360f / distances.size

    override fun equals(other: Any?): Boolean = other is DistanceCircle && other.distances == distances

    override fun hashCode(): Int = distances.hashCode()

    override fun toString(): String = "DistanceCircle($distances)"

    companion object {
        fun createEmpty(): DistanceCircle = DistanceCircle(emptyList())

        fun create(values: Iterable<Int>, mapper: (Int) -> UShort): DistanceCircle =
            DistanceCircle(values.map(mapper))
    }
}
