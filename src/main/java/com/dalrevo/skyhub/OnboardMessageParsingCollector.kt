/*
 * Adapts a flow of raw frames from the onboard computer to OnboardMessage values: each byte array
 * is logged, passed to the channel's input tracer if one is set, parsed and then emitted
 * downstream.
 */
package com.dalrevo.skyhub

import com.dalrevo.skyhub.protocol.onboard.OnboardMessage

import kotlinx.coroutines.flow.FlowCollector

class OnboardMessageParsingCollector<T>(
    private val collector: FlowCollector<OnboardMessage>,
    private val channel: OnboardMessageChannel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every value must be a ByteArray at runtime, or this cast throws ClassCastException.
        val bytes = value as ByteArray

        channel.log.trace("{} bytes received from the onboard computer.", bytes.size)
        OnboardMessageChannel.inputTracer?.trace(bytes)

        // A parse failure is logged and the frame is dropped, so one bad frame does not stop the
        // flow.
        val message = runCatching {
            OnboardMessage.parseMessage(bytes)
                .also { channel.log.trace("Deserialized {} message.", it.id) }
        }
            .onFailure { channel.log.error("Deserialization failed.", it) }
            .getOrNull() ?: return

        collector.emit(message)
    }
}
