/*
 * Takes the battery percent needed to go home from each info and divides it by 100 as a float.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.LowBatteryRTHInfo

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRthPercentFlowCollector(
    private val collector: FlowCollector<Float?>,
) : FlowCollector<LowBatteryRTHInfo?> {
    override suspend fun emit(value: LowBatteryRTHInfo?) {
        // For example, 30 becomes 0.3; null info yields null.
        collector.emit(value?.batteryPercentNeededToGoHome?.let { it.toFloat() / 100 })
    }
}
