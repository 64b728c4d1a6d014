/*
 * Takes each upstream coordinate, converts its longitude from degrees to radians and forwards the
 * result downstream as a Double.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerLongitudeFlowCollector<T>(
    private val collector: FlowCollector<Double?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A null coordinate passes on as null; otherwise the longitude goes through
        // Math.toRadians, so 90.0 becomes about 1.5708.
        val coordinate = value as LocationCoordinate3D?
        val longitudeInRadians = coordinate?.let { Math.toRadians(it.longitude) }
        collector.emit(longitudeInRadians)
    }
}
