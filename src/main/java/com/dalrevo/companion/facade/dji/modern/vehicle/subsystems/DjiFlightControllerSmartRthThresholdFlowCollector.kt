package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.LowBatteryRTHInfo

import kotlinx.coroutines.flow.FlowCollector

/**
 * The battery percent needed to go home, as a fraction: 30 becomes 0.30; a missing info emits null.
 */
class DjiFlightControllerSmartRthThresholdFlowCollector(private val downstream: FlowCollector<Float?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit((value as LowBatteryRTHInfo?)?.let { it.batteryPercentNeededToGoHome / 100f })
    }
}
