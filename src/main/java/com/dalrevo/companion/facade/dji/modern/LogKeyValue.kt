/*
 * Emits one trace event with the value attached under logName.
 */
package com.dalrevo.companion.facade.dji.modern

internal fun logKeyValue(logName: String, value: Any?) {
    Msdk5TelemetryLogger.log.atTrace().addKeyValue(logName, value).log()
}
