/*
 * Turns a flow of low-battery return-home info into a flow of land-immediately thresholds by
 * routing every upstream value through the matching collector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.LowBatteryRTHInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerLandImmediatelyThresholdFlow(private val upstream: Flow<LowBatteryRTHInfo?>) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        upstream.collect(DjiFlightControllerLandImmediatelyThresholdFlowCollector(collector))
    }
}
