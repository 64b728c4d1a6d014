/*
 * Maps a DJI GPS signal level onto the telemetry GpsFixType, called through the companion object
 * without creating an adapter instance.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.adapters

import com.dalrevo.vsm.telemetry.known.GpsFixType

import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiGpsSignalLevelAdapter {

    companion object {
        val log: Logger = LoggerFactory.getLogger(DjiGpsSignalLevelAdapter::class.java)

        fun getGPSFixType(gpsSignal: GPSSignalLevel): GpsFixType? {
            return when (gpsSignal) {
                // Levels collapse in pairs: NONE, 0 and 1 give NONE, 2 and 3 give FIX_2D, 4 and 5
                // give FIX_3D; only LEVEL_10 gives RTK_FIXED.
                GPSSignalLevel.LEVEL_NONE -> GpsFixType.NONE
                GPSSignalLevel.LEVEL_0 -> GpsFixType.NONE
                GPSSignalLevel.LEVEL_1 -> GpsFixType.NONE
                GPSSignalLevel.LEVEL_2 -> GpsFixType.FIX_2D
                GPSSignalLevel.LEVEL_3 -> GpsFixType.FIX_2D
                GPSSignalLevel.LEVEL_4 -> GpsFixType.FIX_3D
                GPSSignalLevel.LEVEL_5 -> GpsFixType.FIX_3D
                GPSSignalLevel.LEVEL_10 -> GpsFixType.RTK_FIXED
                else -> {
                    // Any level not listed above is logged and returns null, so callers must
                    // handle a missing fix type.
                    log.debug("Unknown DJI GPS signal level: ${gpsSignal.name}")
                    null
                }
            }
        }
    }
}
