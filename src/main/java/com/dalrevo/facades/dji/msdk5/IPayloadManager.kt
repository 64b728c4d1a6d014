/*
 * Adapts payload manager callbacks to coroutines. Sending data becomes a suspend call. Basic-info
 * and raw-data listeners become cold Flows: each registers a listener when collected and removes
 * it when the flow closes. One file-wide Mutex serializes adding and removing data listeners,
 * while basic-info listeners are added and removed without it.
 */
package com.dalrevo.facades.dji.msdk5

import com.dalrevo.facades.dji.msdk5.tools.suspendCoroutine
import dji.v5.manager.aircraft.payload.data.PayloadBasicInfo
import dji.v5.manager.aircraft.payload.listener.PayloadBasicInfoListener
import dji.v5.manager.aircraft.payload.listener.PayloadDataListener
import dji.v5.manager.interfaces.IPayloadManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

suspend fun IPayloadManager.sendDataToPayload(data: ByteArray) {
    return this::sendDataToPayload.suspendCoroutine(data)
}

// Guards adding and removing payload data listeners.
private val DjiFacadeListenerMutex = Mutex()

fun IPayloadManager.listenForPayloadBasicInfo(): Flow<PayloadBasicInfo> {
    return callbackFlow {
        // Null values are dropped. trySendBlocking blocks the callback thread until the channel
        // accepts the value, and its result is ignored here.
        val listener = PayloadBasicInfoListener { value ->
            value?.let { trySendBlocking(value) }
        }

        addPayloadBasicInfoListener(listener)

        awaitClose { removePayloadBasicInfoListener(listener) }
    }
}

fun IPayloadManager.listenForData(): Flow<ByteArray> {
    return callbackFlow {
        val listener = PayloadDataListener { data ->
            data?.let {
                // A failure means the channel is closed. The value is logged and dropped rather
                // than thrown into the callback.
                val result = trySendBlocking(data)
                if (result.isFailure) {
                    val exception = result.exceptionOrNull()
                    log.error("Failed to send data to the channel.", exception)
                }
            }
        }

        DjiFacadeListenerMutex.withLock {
            addPayloadDataListener(listener)
        }

        awaitClose {
            // The awaitClose block is not a suspend lambda, so runBlocking is needed to take the
            // Mutex. It blocks the closing thread until the lock is free.
            runBlocking {
                DjiFacadeListenerMutex.withLock {
                    removePayloadDataListener(listener)
                }
            }
        }
    }
}
