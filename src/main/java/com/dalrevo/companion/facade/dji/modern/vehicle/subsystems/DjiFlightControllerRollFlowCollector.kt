/*
 * Converts the roll of each upstream attitude to radians and forwards it downstream as a Float.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.Attitude

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRollFlowCollector<T>(
    private val collector: FlowCollector<Float?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A null attitude passes on as null; otherwise a roll of 30.0 degrees becomes about 0.5236
        // radians, then is narrowed to Float.
        val attitude = value as Attitude?
        val rollInRadians = attitude?.let { Math.toRadians(it.roll).toFloat() }
        collector.emit(rollInRadians)
    }
}
