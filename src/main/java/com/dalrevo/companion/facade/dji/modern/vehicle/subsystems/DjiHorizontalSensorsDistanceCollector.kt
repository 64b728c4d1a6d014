/*
 * Converts each raw IntArray of horizontal readings into a DistanceCircle and forwards it
 * downstream.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.vsm.telemetry.known.DistanceCircle

import kotlinx.coroutines.flow.FlowCollector

class DjiHorizontalSensorsDistanceCollector(
    val collector: FlowCollector<DistanceCircle>,
) : FlowCollector<IntArray> {
    override suspend fun emit(value: IntArray) {
        // An empty array yields DistanceCircle.createEmpty(); otherwise every element is passed
        // through DjiHorizontalSensorsDistanceMapper.
        val distanceCircle = if (value.isEmpty()) {
            DistanceCircle.createEmpty()
        } else {
            DistanceCircle.create(value.asIterable(), DjiHorizontalSensorsDistanceMapper)
        }
        collector.emit(distanceCircle)
    }
}
