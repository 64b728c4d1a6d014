/*
 * Traces each flight-control authority change reason as a structured pair under the key
 * VirtualStick.ChangeReason.
 */
package com.dalrevo.companion.facade.dji.modern

import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason

internal fun traceVirtualStickChangeReason(reason: FlightControlAuthorityChangeReason) {
    Msdk5TelemetryLogger.log.atTrace()
        .addKeyValue("VirtualStick.ChangeReason", reason)
        .log()
}
