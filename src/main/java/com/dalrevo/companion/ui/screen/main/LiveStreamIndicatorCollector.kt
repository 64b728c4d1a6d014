package com.dalrevo.companion.ui.screen.main

import com.dalrevo.facade.stream.LiveStream
import kotlinx.coroutines.flow.FlowCollector

// Maps the stream status to whether the stream is live.
class LiveStreamIndicatorCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<LiveStream.Status?> {

    override suspend fun emit(value: LiveStream.Status?) {
        // Null and every status other than Live emit false; repeats are still forwarded.
        collector.emit(value is LiveStream.Status.Live)
    }
}
