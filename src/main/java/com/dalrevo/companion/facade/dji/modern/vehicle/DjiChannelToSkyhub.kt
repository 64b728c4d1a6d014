/*
 * Turns a payload reported through the DJI payload manager into an onboard message channel.
 * discover() waits for the first event from the injected DjiPayloadResolver and builds the channel
 * around that event's manager, giving it the next id. The base class receives incoming data from
 * the manager's data listener. Outgoing data goes through send, which suspends until the SDK
 * callback reports success or failure.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facades.dji.msdk5.asException
import com.dalrevo.facades.dji.msdk5.listenForData
import com.dalrevo.skyhub.OnboardMessageChannel

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.payload.PayloadIndexType
import dji.v5.manager.aircraft.payload.data.PayloadBasicInfo
import dji.v5.manager.interfaces.IPayloadManager

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine

import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.event.Level

class DjiChannelToSkyhub private constructor(
    private val payloadManager: IPayloadManager,
    private val id: Int,
    override val packageMaxSizeBytes: Int = PACKAGE_SIZE_BYTES
) : OnboardMessageChannel(payloadManager.listenForData()) {

    // Bridges the callback-based payload API into a suspending call.
    override suspend fun send(data: ByteArray): Unit = suspendCancellableCoroutine { continuation ->
        payloadManager.sendDataToPayload(
            data,
            object : CommonCallbacks.CompletionCallback {
                // Resuming with Unit lets the suspended send call return normally.
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                // The SDK error becomes an exception, so the caller of send sees it thrown.
                override fun onFailure(error: IDJIError) {
                    continuation.resumeWithException(error.asException())
                }
            }
        )
    }

    private data class PayloadInfoEvent(
        val src: IPayloadManager,
        val payload: PayloadBasicInfo,
        val at: PayloadIndexType
    )

    companion object {
        private val log: Logger = LoggerFactory.getLogger(DjiChannelToSkyhub::class.java)

        /**
         * Default value of packageMaxSizeBytes, used when no size is passed.
         */
        const val PACKAGE_SIZE_BYTES = 100

        /**
         * Ids start at 1, and each discover call takes the next one, so the first channel gets 1
         * and the second gets 2.
         */
        private var idCounter = 1

        suspend fun discover(): DjiChannelToSkyhub {
            val payloadResolver: DjiPayloadResolver by KoinJavaComponent.inject(DjiPayloadResolver::class.java)
            log.debug("Finding 'SkyHub*' (ignoring case) payloads in the payload center.")
            // first() suspends until the resolver emits, then stops collecting. If the flow ends
            // without emitting, it throws NoSuchElementException.
            val event = payloadResolver.skyhubPayloadEvents.first()
            // The message lambda is evaluated only when DEBUG is enabled.
            log.atLevel(Level.DEBUG)
                .log {
                    "'${event.payload.payloadProductName}' has been found at '${event.at.name}'.Payload details: " +
                            event.payload
                }
            return DjiChannelToSkyhub(
                event.src,
                idCounter++
            )
        }
    }
}
