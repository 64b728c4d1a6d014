/*
 * Converts each low-battery return-home value into the battery level needed to land, as a
 * fraction, and forwards exactly one output per input.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.LowBatteryRTHInfo
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerLandImmediatelyThresholdFlowCollector(private val downstream: FlowCollector<Float?>) : FlowCollector<LowBatteryRTHInfo?> {
    override suspend fun emit(value: LowBatteryRTHInfo?) {
        val batteryPercentNeededToLand: Int? = value?.batteryPercentNeededToLand
        // Percent value is passed on as a fraction of one
        val fraction: Float? = if (batteryPercentNeededToLand != null) {
            // Dividing by 100f forces float division, so 25 becomes 0.25 rather than 0; a null
            // info or null percent emits null instead.
            batteryPercentNeededToLand / 100f
        } else {
            null
        }
        downstream.emit(fraction)
    }
}
