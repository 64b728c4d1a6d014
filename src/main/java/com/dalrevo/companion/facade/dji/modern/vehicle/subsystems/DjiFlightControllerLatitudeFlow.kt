/*
 * Exposes a flow of DJI three-dimensional coordinates as a flow of latitudes. Conversion happens
 * in a collector created on every collect call.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerLatitudeFlow(
    private val source: Flow<LocationCoordinate3D?>,
) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        source.collect(DjiFlightControllerLatitudeFlowCollector(collector))
    }
}
