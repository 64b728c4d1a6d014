/*
 * Turns mission commands into onboard messages and the payload's DATA frames into incoming
 * messages. Incoming frames from channel.messages are filtered to DATA, their payloads decoded by
 * SkyhubPayloadDataDecoder, wrapped as SkyhubToVsmMessage, then shared in scope. Each command call
 * builds one OnboardMessage and sends it, while upload splits a route into several ROUTE messages
 * sent in order.
 */
package com.dalrevo.facade.vehicle.skyhub

import com.dalrevo.skyhub.OnboardMessageChannel
import com.dalrevo.skyhub.data.SkyhubPayloadDataDecoder
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubToVsmMessage
import com.dalrevo.skyhub.messaging.vsm_to_skyhub_messages.PauseMissionMsg
import com.dalrevo.skyhub.messaging.vsm_to_skyhub_messages.StartMissionMsg
import com.dalrevo.skyhub.protocol.onboard.OnboardMessage
import com.sph.kotlin.logErrors
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

/**
 * Speaks the Skyhub message protocol (see [OnboardMessage]) over [channel].
 */
class SkyhubPayloadController(private val channel: OnboardMessageChannel) : PayloadController {

    /**
     * Hosts the shared incoming flow; with SupervisorJob a failing child does not cancel the
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + logErrors())

    /**
     * One reading of the channel, shared by all who listen while any does.
     */
    override val incomingMessages: Flow<SkyhubToVsmMessage> = SkyhubPayloadDataDecoder()
        .decode(channel.messages.filter { it.id == OnboardMessage.DATA }.map { it.payload })
        .map { SkyhubToVsmMessage(it) }
        .shareIn(scope, SharingStarted.WhileSubscribed())

    /**
     * The algorithm code goes out as one byte, so only its low 8 bits reach the payload; pause
     * does the same.
     */
    override suspend fun start(message: StartMissionMsg) =
        channel.send(OnboardMessage(OnboardMessage.START_MISSION, byteArrayOf(message.algorithm.code.toByte())))

    override suspend fun pause(message: PauseMissionMsg) =
        channel.send(OnboardMessage(OnboardMessage.PAUSE_MISSION, byteArrayOf(message.algorithm.code.toByte())))

    override suspend fun clear() = channel.send(OnboardMessage(OnboardMessage.CLEAR_MISSION))

    override suspend fun upload(route: ByteArray) {
        // Each part leaves room for the header: with packageMaxSizeBytes 100, parts hold at most
        // 95 bytes, so a 200-byte route splits into 95, 95 and 10. packageMaxSizeBytes must exceed
        // ROUTE_HEADER_SIZE, or chunked throws; an empty route yields no parts and sends nothing.
        val parts = route.asList().chunked(channel.packageMaxSizeBytes - ROUTE_HEADER_SIZE)
        // Index and count are written as big-endian shorts, ByteBuffer's default order, ahead of
        // the part bytes.
        parts.forEachIndexed { index, part ->
            val payload = ByteBuffer.allocate(4 + part.size)
                .putShort(index.toShort())
                .putShort(parts.size.toShort())
                .put(part.toByteArray())
                .array()
            // Each send suspends before the next part is built, so parts leave in index order;
            // send(message) requires the serialized frame to fit packageMaxSizeBytes.
            channel.send(OnboardMessage(OnboardMessage.ROUTE, payload))
        }
    }

    companion object {
        /** The message id and the part's index and count. */
        private const val ROUTE_HEADER_SIZE = 5
    }
}
