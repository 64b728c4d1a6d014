/*
 * Converts each Boolean to an AutopilotStatus and forwards it downstream: true becomes ACTIVE and
 * false becomes STANDBY.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.vsm.telemetry.known.AutopilotStatus

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerStatusFlowCollector(
    val collector: FlowCollector<AutopilotStatus?>,
) : FlowCollector<Boolean?> {
    override suspend fun emit(value: Boolean?) {
        // A null value skips the let block, so downstream receives null instead of a default
        // status.
        val status = value?.let {
            if (it) {
                AutopilotStatus.ACTIVE
            } else {
                AutopilotStatus.STANDBY
            }
        }
        collector.emit(status)
    }
}
