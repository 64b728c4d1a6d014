/*
 * Converts nullable DJI 3D coordinates into nullable Locations for a wrapped collector, using only
 * latitude and longitude.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.route.Location

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

import kotlinx.coroutines.flow.FlowCollector

private class CoordinateToLocationCollector(
    private val collector: FlowCollector<Location?>,
) : FlowCollector<LocationCoordinate3D?> {

    override suspend fun emit(value: LocationCoordinate3D?) {
        collector.emit(
            value?.let {
                Location.fromDegrees(it.latitude, it.longitude)
            }
        )
    }
}
