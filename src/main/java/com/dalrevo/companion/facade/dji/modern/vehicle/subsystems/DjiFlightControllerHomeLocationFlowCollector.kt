/*
 * Converts each LocationCoordinate2D into a LatLon by converting both of its coordinates from
 * degrees with Math.toRadians; a null coordinate is emitted as null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.vsm.telemetry.known.LatLon
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerHomeLocationFlowCollector(
    private val collector: FlowCollector<LatLon?>
) : FlowCollector<LocationCoordinate2D?> {
    override suspend fun emit(value: LocationCoordinate2D?) {
        collector.emit(
            // rad
            value?.let {
                // Example: latitude 45.0 becomes about 0.7854, and longitude 90.0 becomes about
                // 1.5708.
                LatLon(
                    Math.toRadians(value.latitude),
                    Math.toRadians(value.longitude)
                )
            }
        )
    }
}
