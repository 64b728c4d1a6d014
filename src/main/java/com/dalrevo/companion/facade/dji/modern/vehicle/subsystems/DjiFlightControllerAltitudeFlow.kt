/*
 * Turns a flow of nullable 3D coordinates into a flow of nullable altitude floats; each collection
 * wraps the downstream collector in a new altitude collector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerAltitudeFlow(
    private val flow: Flow<LocationCoordinate3D?>
) : Flow<Float?> {

    override suspend fun collect(collector: FlowCollector<Float?>) {
        // The type parameter of the new collector is inferred from the upstream element type, so
        // each coordinate reaches emit unchanged.
        flow.collect(
            DjiFlightControllerAltitudeFlowCollector(collector))
    }
}
