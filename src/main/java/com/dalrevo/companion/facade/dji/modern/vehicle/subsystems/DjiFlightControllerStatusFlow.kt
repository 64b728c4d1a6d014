/*
 * Maps a Boolean source to autopilot status; each collect subscribes to source again and sends
 * every value through DjiFlightControllerStatusFlowCollector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.vsm.telemetry.known.AutopilotStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerStatusFlow(
    val source: Flow<Boolean>,
) : Flow<AutopilotStatus?> {
    override suspend fun collect(collector: FlowCollector<AutopilotStatus?>) {
        source.collect(DjiFlightControllerStatusFlowCollector(collector))
    }
}
