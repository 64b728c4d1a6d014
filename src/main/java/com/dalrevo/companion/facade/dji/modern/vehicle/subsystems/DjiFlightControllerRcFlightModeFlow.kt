/*
 * Turns a flow of nullable remote-controller flight modes from the SDK into a flow of the app's
 * own RcFlightMode values; each collection wraps the downstream collector in a new mapping
 * collector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.vehicle.RcFlightMode

import dji.sdk.keyvalue.value.flightcontroller.RemoteControllerFlightMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRcFlightModeFlow(
    private val flow: Flow<RemoteControllerFlightMode?>
) : Flow<RcFlightMode?> {

    override suspend fun collect(collector: FlowCollector<RcFlightMode?>) {
        flow.collect(
            DjiFlightControllerRcFlightModeFlowCollector(collector))
    }
}
