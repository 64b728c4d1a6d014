/*
 * Exposes device health change notifications as a flow of health info lists, registering one
 * listener per collection and removing it when collection ends.
 */
package com.dalrevo.companion.facade.dji.modern.facades.msdk5

import com.sph.log.logger
import dji.v5.manager.diagnostic.DJIDeviceHealthInfo
import dji.v5.manager.diagnostic.DJIDeviceHealthInfoChangeListener
import dji.v5.manager.interfaces.IDeviceHealthManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.slf4j.Logger

private val log: Logger = logger("com.dalrevo.companion.facade.dji.modern.facades.msdk5.IDeviceHealthManager")

fun IDeviceHealthManager.listenDeviceHealth(): Flow<List<DJIDeviceHealthInfo>> = callbackFlow {
    val listener = DJIDeviceHealthInfoChangeListener { djiDeviceHealthInfoList ->
        val result = trySend(djiDeviceHealthInfoList!!)
        // trySend never blocks the SDK thread; if the buffer is full or the channel is closed, the
        // list is dropped and only logged.
        if (result.isFailure) {
            log.error("Cannot send DJIDeviceHealthInfo to flow", result.exceptionOrNull())
        }
    }
    addDJIDeviceHealthInfoChangeListener(listener)
    awaitClose { removeDJIDeviceHealthInfoChangeListener(listener) }
}
