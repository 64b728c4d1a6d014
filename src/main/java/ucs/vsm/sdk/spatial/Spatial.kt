/*
 * Keeps positions in one unit: Location stores latitude and longitude in radians, and its private
 * constructor forces callers through factories that convert degrees on entry. An optional Altitude
 * tags metres with a reference system.
 */
package ucs.vsm.sdk.spatial

enum class ReferenceSystem {
    WGS84,
}

class Altitude(val meters: Double, val referenceSystem: ReferenceSystem) {
    override fun toString(): String = "$meters m ($referenceSystem)"
}

/**
 * A position with latitude and longitude in radians.
 */
class Location private constructor(val lat: Double, val lon: Double, val altitude: Altitude?) {

    /**
     * Converts back for display, e.g. a latitude of Math.PI / 2 prints as 90.0°.
     */
    override fun toString(): String = "(${Math.toDegrees(lat)}°, ${Math.toDegrees(lon)}°, $altitude)"

    companion object {
        fun fromRadians(lat: Double, lon: Double, altitude: Altitude? = null) = Location(lat, lon, altitude)

        fun fromDegrees(lat: Double, lon: Double, altitude: Altitude? = null) =
            Location(Math.toRadians(lat), Math.toRadians(lon), altitude)
    }
}
