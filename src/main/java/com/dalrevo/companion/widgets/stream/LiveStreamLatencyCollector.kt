package com.dalrevo.companion.widgets.stream

import com.dalrevo.facade.stream.LiveStream

import kotlinx.coroutines.flow.FlowCollector

/**
 * ### LiveStreamLatencyCollector
 *
 * Collector which maps a live stream status to a boolean value that indicates
 * whether the stream is live and its measured round-trip time is negative.
 */
class LiveStreamLatencyCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<LiveStream.Status> {
    override suspend fun emit(value: LiveStream.Status) {
        // Metrics are read only after the Live check passes; other statuses and a zero round trip
        // give false.
        val isNegativeLiveLatency =
            value is LiveStream.Status.Live && value.metrics.latencyMs < 0

        collector.emit(isNegativeLiveLatency)
    }
}
