/*
 * Exposes a flow of DJI low-battery return-home info as a flow of durations. Each value is
 * converted through a collector built on every collect call.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.LowBatteryRTHInfo

import kotlin.time.Duration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRthDurationFlow(
    private val source: Flow<LowBatteryRTHInfo?>,
) : Flow<Duration?> {
    override suspend fun collect(collector: FlowCollector<Duration?>) {
        source.collect(DjiFlightControllerRthDurationFlowCollector(collector))
    }
}
