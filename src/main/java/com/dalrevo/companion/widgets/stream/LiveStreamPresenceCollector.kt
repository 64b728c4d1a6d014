package com.dalrevo.companion.widgets.stream

import com.dalrevo.facade.stream.LiveStream

import kotlinx.coroutines.flow.FlowCollector

/**
 * ### LiveStreamPresenceCollector
 *
 * Collector which maps an optional live stream to a boolean presence value.
 */
class LiveStreamPresenceCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<LiveStream?> {
    override suspend fun emit(value: LiveStream?) {
        // Every upstream value, including repeated nulls, produces an emission; nothing is
        // deduplicated here.
        collector.emit(value != null)
    }
}
