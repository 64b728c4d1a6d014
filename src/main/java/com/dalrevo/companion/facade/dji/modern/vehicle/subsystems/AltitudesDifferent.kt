package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

/**
 * Delegates to areAltitudesDifferent; either altitude may be null here.
 */
internal fun DjiFlightController.altitudesDifferent(altitudeAmsl: Double?, altitudeRelative: Double?): Boolean =
  areAltitudesDifferent(altitudeAmsl, altitudeRelative)
