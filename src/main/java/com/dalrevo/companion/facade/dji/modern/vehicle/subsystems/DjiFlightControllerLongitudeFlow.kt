/*
 * Turns a flow of nullable 3D coordinates into a flow of nullable longitudes in radians, creating
 * a fresh converting collector on each collection.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerLongitudeFlow(
    private val flow: Flow<LocationCoordinate3D?>
) : Flow<Double?> {

    override suspend fun collect(collector: FlowCollector<Double?>) {
        flow.collect(
            DjiFlightControllerLongitudeFlowCollector(collector))
    }
}
