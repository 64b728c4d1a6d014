/*
 * Exposes a stream of raw sensor arrays as DistanceCircle values; each collect resubscribes to
 * source through DjiHorizontalSensorsDistanceCollector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.vsm.telemetry.known.DistanceCircle

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiHorizontalSensorsDistanceFlow(
    val source: Flow<IntArray>,
) : Flow<DistanceCircle> {
    override suspend fun collect(collector: FlowCollector<DistanceCircle>) {
        source.collect(DjiHorizontalSensorsDistanceCollector(collector))
    }
}
