/*
 * Turns a flow of nullable attitudes into a flow of nullable roll angles in radians, wrapping each
 * downstream collector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.Attitude

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRollFlow(
    private val flow: Flow<Attitude?>
) : Flow<Float?> {

    override suspend fun collect(collector: FlowCollector<Float?>) {
        flow.collect(
            DjiFlightControllerRollFlowCollector(collector))
    }
}
