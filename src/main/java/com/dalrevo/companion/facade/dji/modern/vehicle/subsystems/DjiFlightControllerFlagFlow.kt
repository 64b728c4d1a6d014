/*
 * Turns a flow of nullable booleans into a non-null boolean flow by wrapping the downstream
 * collector per collection.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerFlagFlow(
    private val flow: Flow<Boolean?>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            DjiFlightControllerFlagFlowCollector(collector))
    }
}
