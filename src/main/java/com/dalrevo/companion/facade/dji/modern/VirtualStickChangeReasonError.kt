/*
 * Logs at error level a throwable raised while listening for change reasons.
 */
package com.dalrevo.companion.facade.dji.modern

internal fun errorVirtualStickChangeReason(e: Throwable) {
    Msdk5TelemetryLogger.log.error("Error listening to VirtualStick change reason", e)
}
