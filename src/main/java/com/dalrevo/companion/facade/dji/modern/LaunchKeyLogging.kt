/*
 * Starts a coroutine in the given scope that traces each value of an SDK key and logs the key
 * flow's failure.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.companion.facade.dji.modern.vehicle.flow

import dji.sdk.keyvalue.key.DJIKeyInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Traces every value of [key] in [scope]; errors of the key flow are logged.
 */
internal fun Msdk5TelemetryLogger.launchKeyLogging(
    scope: CoroutineScope,
    componentIndex: Int?,
    key: DJIKeyInfo<*>,
    logName: String
) {
    // A null componentIndex selects the flow overload that takes only the key manager.
    val flow = if (componentIndex != null)
        key.flow(componentIndex, keyManager) else key.flow(keyManager)
    // catch comes after onEach, so it also handles failures thrown while logging a value, and the
    // collection ends once it runs.
    flow
        .onEach { logKeyValue(logName, it) }
        .catch { logKeyError(logName, it) }
        .launchIn(scope)
}
