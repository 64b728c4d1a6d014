/*
 * Picks a GPS fix type, where a fixed RTK solution outranks the signal level.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.companion.facade.dji.modern.vehicle.adapters.DjiGpsSignalLevelAdapter
import com.dalrevo.vsm.telemetry.known.GpsFixType

import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel

internal fun fixTypeOf(level: GPSSignalLevel?, rtkFixed: Boolean?): GpsFixType? = when {
  // Only an explicit true counts, so a false or null RTK falls back to the adapter, and a null
  // level yields null.
  rtkFixed == true -> GpsFixType.RTK_FIXED
  else -> level?.let { DjiGpsSignalLevelAdapter.getGPSFixType(it) }
}
