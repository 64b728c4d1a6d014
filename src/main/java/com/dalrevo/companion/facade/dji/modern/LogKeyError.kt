/*
 * Logs at error level a throwable from the named key's flow.
 */
package com.dalrevo.companion.facade.dji.modern

internal fun logKeyError(logName: String, e: Throwable) {
    Msdk5TelemetryLogger.log.error("Error listening to key '$logName'", e)
}
