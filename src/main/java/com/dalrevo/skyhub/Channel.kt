package com.dalrevo.skyhub

import com.dalrevo.skyhub.protocol.onboard.OnboardMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A byte channel to the onboard computer of a Skyhub payload: [incoming] frames from it, [send]
 * frames to it, each at most [packageMaxSizeBytes] long.
 */
abstract class OnboardMessageChannel(val incoming: Flow<ByteArray>) {

    abstract val packageMaxSizeBytes: Int

    abstract suspend fun send(data: ByteArray)

    val log: Logger = LoggerFactory.getLogger(OnboardMessageChannel::class.java)

    /**
     * The incoming frames read as messages; frames that cannot be read are logged and skipped.
     */
    val messages: Flow<OnboardMessage> = flow {
        incoming.collect(OnboardMessageParsingCollector(this, this@OnboardMessageChannel))
    }

    suspend fun send(message: OnboardMessage) {
        val bytes = message.serialize()
        require(bytes.size <= packageMaxSizeBytes) { "A frame of ${bytes.size} bytes exceeds $packageMaxSizeBytes." }
        send(bytes)
    }

    /**
     * Receives a copy of every incoming frame (diagnostics).
     */
    fun interface Tracer {
        fun trace(bytes: ByteArray)
    }

    companion object {
        @Volatile
        var inputTracer: Tracer? = null
    }
}

/**
 * Finds the Skyhub payload of the aircraft and opens a channel to it.
 */
interface SkyhubChannelDiscoverer {
    suspend fun discover(): OnboardMessageChannel
}
