/*
 * Logs at error level a throwable raised while listening to VirtualStick state.
 */
package com.dalrevo.companion.facade.dji.modern

internal fun errorVirtualStickState(e: Throwable) {
    Msdk5TelemetryLogger.log.error("Error listening to VirtualStick state", e)
}
