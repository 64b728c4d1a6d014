/*
 * Forwards each Boolean as a label in arrival order: true gives "Active", false gives "Standby",
 * and null stays null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerStatusTextFlowCollector(
    val collector: FlowCollector<String?>,
) : FlowCollector<Boolean?> {
    override suspend fun emit(value: Boolean?) {
        val name = value?.let {
            if (it) {
                "Active"
            } else {
                "Standby"
            }
        }
        collector.emit(name)
    }
}
