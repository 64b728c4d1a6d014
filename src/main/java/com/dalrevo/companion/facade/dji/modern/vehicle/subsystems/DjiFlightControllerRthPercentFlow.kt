/*
 * Exposes the battery percent needed to return home, taken from DJI low-battery return-home info,
 * as a float. It uses a converting collector created on every collect call.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.LowBatteryRTHInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRthPercentFlow(
    private val source: Flow<LowBatteryRTHInfo?>,
) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        source.collect(DjiFlightControllerRthPercentFlowCollector(collector))
    }
}
