/*
 * Reads the remaining flight time from each low-battery return-home info and treats it as a count
 * of seconds.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.LowBatteryRTHInfo

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRthDurationFlowCollector(
    private val collector: FlowCollector<Duration?>,
) : FlowCollector<LowBatteryRTHInfo?> {
    override suspend fun emit(value: LowBatteryRTHInfo?) {
        // Null info yields null through the safe calls. For example, 120 becomes a two-minute
        // duration.
        collector.emit(value?.remainingFlightTime?.toDuration(DurationUnit.SECONDS))
    }
}
