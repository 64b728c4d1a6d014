/*
 * Converts the pitch of each upstream attitude to radians and forwards it downstream as a Float.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.Attitude

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerPitchFlowCollector<T>(
    private val collector: FlowCollector<Float?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A null attitude passes on as null; otherwise a pitch of 45.0 degrees becomes about
        // 0.7854 radians, then is narrowed to Float.
        val attitude = value as Attitude?
        val pitchInRadians = attitude?.let { Math.toRadians(it.pitch).toFloat() }
        collector.emit(pitchInRadians)
    }
}
