/*
 * Extracts the latitude from each coordinate and converts it from degrees to radians.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerLatitudeFlowCollector(
    private val collector: FlowCollector<Double?>,
) : FlowCollector<LocationCoordinate3D?> {
    override suspend fun emit(value: LocationCoordinate3D?) {
        // For example, 90 degrees becomes about 1.5708 radians; a null coordinate yields null.
        collector.emit(value?.let { Math.toRadians(it.latitude) })
    }
}
