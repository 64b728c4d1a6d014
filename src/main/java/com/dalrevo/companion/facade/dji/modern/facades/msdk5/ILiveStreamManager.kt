/*
 * Wraps the live stream manager for coroutines: status updates and errors become a flow of
 * LiveStreamEvent, while starting and stopping the stream become suspend calls that resume from
 * SDK completion callbacks. The flow and the suspend calls work independently of each other.
 */
package com.dalrevo.companion.facade.dji.modern.facades.msdk5

import com.dalrevo.facades.dji.msdk5.asException
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.livestream.LiveStreamStatus
import dji.v5.manager.datacenter.livestream.LiveStreamStatusListener
import dji.v5.manager.interfaces.ILiveStreamManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger(ILiveStreamManager::class.java)

fun ILiveStreamManager.listenStatus(): Flow<LiveStreamEvent> = callbackFlow {
    val listener = object : LiveStreamStatusListener {
        override fun onLiveStreamStatusUpdate(liveStreamStatus: LiveStreamStatus?) {
            // A null status update is skipped, since StatusUpdate requires a non-null status.
            liveStreamStatus ?: return
            val result = trySend(LiveStreamEvent.StatusUpdate(liveStreamStatus))
            if (result.isFailure) {
                log.error("Cannot send LiveStreamStatus to flow", result.exceptionOrNull())
            }
        }

        // Errors are emitted as events and do not close the flow, so collection continues after a
        // failure; a null error is passed through as is.
        override fun onError(error: IDJIError?) {
            val result = trySend(LiveStreamEvent.Failure(error))
            if (result.isFailure) {
                log.error("Cannot send live stream error to flow", result.exceptionOrNull())
            }
        }
    }
    addLiveStreamStatusListener(listener)
    // Keeps the flow open until the collector cancels, then unregisters the listener.
    awaitClose { removeLiveStreamStatusListener(listener) }
}

/**
 * Suspends until the SDK reports completion; a failure is rethrown as the exception that
 * asException returns.
 */
suspend fun ILiveStreamManager.startStreaming(): Unit = suspendCancellableCoroutine { cont ->
    startStream(object : CommonCallbacks.CompletionCallback {
        override fun onSuccess() {
            // The isActive check skips resuming a continuation that is already cancelled or
            // resumed, which avoids a second resume.
            if (cont.isActive) {
                cont.resume(Unit)
            }
        }

        override fun onFailure(error: IDJIError) {
            if (cont.isActive) {
                cont.resumeWithException(error.asException())
            }
        }
    })
}

/**
 * Uses the same completion handling as startStreaming, applied to stopStream.
 */
suspend fun ILiveStreamManager.stopStreaming(): Unit = suspendCancellableCoroutine { cont ->
    stopStream(object : CommonCallbacks.CompletionCallback {
        override fun onSuccess() {
            if (cont.isActive) {
                cont.resume(Unit)
            }
        }

        override fun onFailure(error: IDJIError) {
            if (cont.isActive) {
                cont.resumeWithException(error.asException())
            }
        }
    })
}
