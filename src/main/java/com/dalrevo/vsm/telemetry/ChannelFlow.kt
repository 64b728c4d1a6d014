package com.dalrevo.vsm.telemetry

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A hot flow that values are pushed into from outside (e.g. a location provider); collectors get
 * the last value sent and then every new one.
 */
class ChannelFlow<T> : Flow<T> {

    private val values = MutableSharedFlow<T>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun send(value: T) {
        values.tryEmit(value)
    }

    override suspend fun collect(collector: FlowCollector<T>) = values.collect(collector)
}
