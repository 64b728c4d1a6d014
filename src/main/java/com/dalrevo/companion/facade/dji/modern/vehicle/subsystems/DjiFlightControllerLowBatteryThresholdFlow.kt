/*
 * Adapts a flow of nullable integers into a flow of nullable floats. Each collect call wraps the
 * downstream collector in the low threshold converter.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerLowBatteryThresholdFlow(
    private val source: Flow<Int?>,
) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        source.collect(DjiFlightControllerLowBatteryThresholdFlowCollector(collector))
    }
}
