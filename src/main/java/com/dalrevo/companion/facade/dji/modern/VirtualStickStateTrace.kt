/*
 * Traces a VirtualStick state snapshot at trace level, with one field for each state property.
 */
package com.dalrevo.companion.facade.dji.modern

import dji.v5.manager.aircraft.virtualstick.VirtualStickState

internal fun traceVirtualStickState(state: VirtualStickState) {
    // All three pairs go on one builder before log(), so they appear together in a single event.
    Msdk5TelemetryLogger.log.atTrace()
        .addKeyValue("VirtualStick.State.isVirtualStickEnable", state.isVirtualStickEnable)
        .addKeyValue(
            "VirtualStick.State.isVirtualStickAdvancedModeEnabled",
            state.isVirtualStickAdvancedModeEnabled
        )
        .addKeyValue(
            "VirtualStick.State.currentFlightControlAuthorityOwner",
            state.currentFlightControlAuthorityOwner
        )
        .log()
}
