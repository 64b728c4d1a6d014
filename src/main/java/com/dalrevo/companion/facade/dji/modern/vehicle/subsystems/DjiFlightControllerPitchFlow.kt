/*
 * Turns a flow of nullable attitudes into a flow of nullable pitch angles in radians, wrapping
 * each downstream collector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.Attitude

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerPitchFlow(
    private val flow: Flow<Attitude?>
) : Flow<Float?> {

    override suspend fun collect(collector: FlowCollector<Float?>) {
        flow.collect(
            DjiFlightControllerPitchFlowCollector(collector))
    }
}
