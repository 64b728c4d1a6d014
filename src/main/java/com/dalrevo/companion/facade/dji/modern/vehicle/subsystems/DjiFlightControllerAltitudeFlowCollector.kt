/*
 * Receives upstream coordinates, extracts altitude as a Float and forwards it to the wrapped
 * downstream collector, keeping no state between emissions.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerAltitudeFlowCollector<T>(
    private val collector: FlowCollector<Float?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A null coordinate or a null altitude is emitted as null; a non-null altitude double is
        // narrowed to Float.
        val coordinate = value as LocationCoordinate3D?
        val altitudeMeters = coordinate?.altitude?.toFloat()
        collector.emit(altitudeMeters)
    }
}
