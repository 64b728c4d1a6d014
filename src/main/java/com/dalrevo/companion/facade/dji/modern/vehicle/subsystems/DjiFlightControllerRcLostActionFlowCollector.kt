/*
 * Translates each SDK failsafe action into the route layer's own failsafe type and emits it,
 * keeping SDK types away from downstream code.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.FailsafeAction
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRcLostActionFlowCollector(private val downstream: FlowCollector<com.dalrevo.facade.route.FailsafeAction?>) : FlowCollector<FailsafeAction?> {
    override suspend fun emit(value: FailsafeAction?) {
        // Hover becomes Wait, landing becomes Land and go-home becomes ReturnHome; unknown and
        // null both emit null, so consumers cannot tell them apart.
        val action: com.dalrevo.facade.route.FailsafeAction? = when (value) {
            null -> null
            FailsafeAction.HOVER -> com.dalrevo.facade.route.FailsafeAction.Wait
            FailsafeAction.LANDING -> com.dalrevo.facade.route.FailsafeAction.Land
            FailsafeAction.GOHOME -> com.dalrevo.facade.route.FailsafeAction.ReturnHome
            FailsafeAction.UNKNOWN -> null
        }
        downstream.emit(action)
    }
}
