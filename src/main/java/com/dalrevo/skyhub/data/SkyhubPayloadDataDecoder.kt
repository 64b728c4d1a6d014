/*
 * Turns DATA frame payloads into typed data message bodies; SkyhubPayloadDataDecodingCollector
 * does the per-frame work, given the downstream collector and this decoder.
 */
package com.dalrevo.skyhub.data

import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubDataMessageType
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubMessageBody
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Reads the data messages of the payload (the payloads of its DATA frames).
 */
class SkyhubPayloadDataDecoder {

    /**
     * Reads the type from the array's start through a ByteBuffer sharing it.
     */
    fun readDataMessageType(bytes: ByteArray): SkyhubDataMessageType =
        SkyhubDataMessageType.read(ByteBuffer.wrap(bytes))

    /**
     * Cold: each collection re-collects data.
     */
    fun decode(data: Flow<ByteArray>): Flow<SkyhubMessageBody.DataMessageBody> = flow {
        data.collect(SkyhubPayloadDataDecodingCollector(this, this@SkyhubPayloadDataDecoder))
    }
}
