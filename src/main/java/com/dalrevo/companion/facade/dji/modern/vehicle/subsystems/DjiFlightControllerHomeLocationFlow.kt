/*
 * Exposes a LocationCoordinate2D flow as a LatLon flow: collecting it collects the source and
 * passes every coordinate through the home-location collector before the caller sees it.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.vsm.telemetry.known.LatLon
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerHomeLocationFlow(
    private val flow: Flow<LocationCoordinate2D?>
) : Flow<LatLon?> {
    override suspend fun collect(collector: FlowCollector<LatLon?>) {
        flow.collect(
            DjiFlightControllerHomeLocationFlowCollector(
                collector = collector,
            )
        )
    }
}
