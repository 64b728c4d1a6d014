package com.dalrevo.facade.route

import com.dalrevo.facade.spatial.ReferenceSystem
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * An altitude in metres over a reference system.
 */
class Altitude(altitude: Double, referenceSystem: ReferenceSystem) {
    val meters: Double = altitude
    val relativeTo: ReferenceSystem = referenceSystem

    override fun equals(other: Any?): Boolean =
        other is Altitude && other.meters == meters && other.relativeTo == relativeTo

    override fun hashCode(): Int = 31 * meters.hashCode() + relativeTo.hashCode()

    override fun toString(): String = "$meters m $relativeTo"
}

/**
 * A point of a route: latitude and longitude in radians, and an altitude.
 */
data class Location(val lat: Double, val lon: Double, val alt: Altitude) {

    /**
     * Great-circle distance in metres, ignoring altitude.
     */
    fun getHorizontalDistance(other: Location): Double {
        val dLat = other.lat - lat
        val dLon = other.lon - lon
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat) * cos(other.lat) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /**
     * Distance in metres including the altitude difference (altitudes taken as given).
     */
    fun getDistance(other: Location): Double =
        hypot(getHorizontalDistance(other), other.alt.meters - alt.meters)

    companion object {
        private const val EARTH_RADIUS = 6_371_000.0

        private val ZERO = Altitude(0.0, ReferenceSystem.WGS84)

        fun fromRadians(lat: Double, lon: Double, altitude: Altitude = ZERO) = Location(lat, lon, altitude)

        fun fromDegrees(latitude: Double, longitude: Double, altitude: Altitude = ZERO) =
            Location(Math.toRadians(latitude), Math.toRadians(longitude), altitude)
    }
}
