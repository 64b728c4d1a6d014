/*
 * Maps each upstream SDK flight mode to the RcFlightMode constant with the same letter and
 * forwards it downstream. The mapping is a fixed one-to-one table for F, A, P, S, G, M and T, with
 * no state kept between emissions.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.vehicle.RcFlightMode

import dji.sdk.keyvalue.value.flightcontroller.RemoteControllerFlightMode

import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRcFlightModeFlowCollector<T>(
    private val collector: FlowCollector<RcFlightMode?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A null mode, or any SDK constant outside the seven listed letters, falls to the else
        // branch below.
        val mode = value as RemoteControllerFlightMode?
        val modeOrNull = when (mode) {
            RemoteControllerFlightMode.F -> {
                RcFlightMode.F
            }
            RemoteControllerFlightMode.A -> {
                RcFlightMode.A
            }
            RemoteControllerFlightMode.P -> {
                RcFlightMode.P
            }
            RemoteControllerFlightMode.S -> {
                RcFlightMode.S
            }
            RemoteControllerFlightMode.G -> {
                RcFlightMode.G
            }
            RemoteControllerFlightMode.M -> {
                RcFlightMode.M
            }
            RemoteControllerFlightMode.T -> {
                RcFlightMode.T
            }
            else -> {
                // Unmatched and null modes are both emitted as null, so downstream cannot tell
                // them apart.
                null
            }
        }
        collector.emit(modeOrNull)
    }
}
