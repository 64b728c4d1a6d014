package com.dalrevo.facade.rtk

/**
 * The RTK correction source: none, an NTRIP caster, a D-RTK base station, or unknown.
 */
enum class RtkMode { NONE, NTRIP, D_RTK, UNKNOWN }

/**
 * State of the RTK corrections.
 */
sealed class RtkState {
    /**
     * Corrections arrive; [isFixed] tells whether the solution is fixed.
     */
    data class Connected(val isFixed: Boolean) : RtkState()

    data object Disabled : RtkState()

    data class Other(val details: String) : RtkState() {
        companion object {
            val unknown = Other("Unknown")
        }
    }
}

enum class RtkPositioning { NONE, SINGLE_POINT, FLOAT, FIXED_POINT, GNSS_ABOVE }

/**
 * A receiver position: degrees and metres.
 */
data class Location(val latitude: Double = 0.0, val longitude: Double = 0.0, val altitude: Double = 0.0)

/**
 * Standard deviation of the RTK position, in metres.
 */
data class StandardDeviation(val longitude: Double = 0.0, val latitude: Double = 0.0, val altitude: Double = 0.0)

/**
 * Satellites a receiver sees, per constellation.
 */
data class StationSatelliteCount(
    var gps: Int = 0,
    var glonass: Int = 0,
    var galileo: Int = 0,
    var beidou: Int = 0,
    var qzss: Int = 0
) {
    val allSatellites: Int
        get() = gps + glonass + galileo + beidou + qzss
}

/**
 * Details of the RTK solution: base station and aircraft positions, heading, deviation,
 * positioning kind and the satellites of the two aircraft receivers and the base.
 */
data class RtkInfo(
    val baseStationLocation: Location,
    val mobileStationLocation: Location,
    val heading: Double,
    val deviation: StandardDeviation,
    val positioning: RtkPositioning,
    val mobileStation1Count: StationSatelliteCount,
    val mobileStation2Count: StationSatelliteCount,
    val baseStationCount: StationSatelliteCount
)

/**
 * Account of an NTRIP caster.
 */
data class NtripSettings(
    val url: String = "",
    val port: Int = 0,
    val login: String = "",
    val password: String = "",
    val mountPoint: String = ""
)
