/*
 * Wraps the RTK center's callback operations for coroutines. The setters and the getter pass a
 * bound method reference, and the value if there is one, to DjiToFutureAdapter and suspend in it.
 * listenRTKSystemState exposes state updates as a cold Flow, where each collector registers its
 * own listener and removes it when collection ends.
 */
package com.dalrevo.facades.dji.msdk5

import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource
import dji.v5.manager.aircraft.rtk.RTKSystemState
import dji.v5.manager.aircraft.rtk.RTKSystemStateListener
import dji.v5.manager.interfaces.IRTKCenter
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

suspend fun IRTKCenter.setRTKReferenceStationSource(value: RTKReferenceStationSource) {
    DjiToFutureAdapter.suspendCoroutine(this::setRTKReferenceStationSource, value)
}

suspend fun IRTKCenter.getRTKReferenceStationSource(): RTKReferenceStationSource {
    return DjiToFutureAdapter.suspendCoroutineWithResult(this::getRTKReferenceStationSource)
}

suspend fun IRTKCenter.setAircraftRTKModuleEnabled(value: Boolean) {
    DjiToFutureAdapter.suspendCoroutine(this::setAircraftRTKModuleEnabled, value)
}

suspend fun IRTKCenter.setRTKMaintainAccuracyEnabled(value: Boolean) {
    DjiToFutureAdapter.suspendCoroutine(this::setRTKMaintainAccuracyEnabled, value)
}

fun IRTKCenter.listenRTKSystemState(): Flow<RTKSystemState> {
    return callbackFlow {
        val listener = RTKSystemStateListener {
            // trySendBlocking holds the SDK callback thread while the channel buffer is full
            // rather than dropping a state. It fails once the channel is closed, and the cause may
            // then be null, which is why there are two log branches.
            trySendBlocking(it).onFailure { e ->
                val message = "Failed to send RTK system state ($it)."
                if (e == null) {
                    log.error(message)
                } else {
                    log.error(message, e)
                }
            }
        }
        addRTKSystemStateListener(listener)
        awaitClose { removeRTKSystemStateListener(listener) }
    }
}
