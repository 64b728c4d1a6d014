/*
 * Answers whether two nullable altitudes differ by passing both straight to areAltitudesDifferent.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

internal fun DjiFlightController.altitudesDifferent(previous: Double?, newValue: Double?): Boolean =
  areAltitudesDifferent(previous, newValue)
