package com.dalrevo.vsm.telemetry

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onSubscription
import java.util.concurrent.ConcurrentHashMap

/**
 * The shared telemetry stream of a vehicle: subsystems emit into it, and every collector first
 * gets the latest value of each field, then the live values. When collectors fall behind, the
 * oldest live values are dropped; the latest value of each field is always kept.
 */
class TelemetryBufferFlow : Flow<TelemetryValue<Any>>, FlowCollector<TelemetryValue<*>> {

    private val latest = ConcurrentHashMap<TelemetryField<*>, TelemetryValue<Any>>()
    private val live = MutableSharedFlow<TelemetryValue<Any>>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: TelemetryValue<*>) {
        val typed = value as TelemetryValue<Any>
        latest[value.field] = typed
        live.emit(typed)
    }

    override suspend fun collect(collector: FlowCollector<TelemetryValue<Any>>) {
        live.onSubscription { latest.values.forEach { emit(it) } }.collect(collector)
    }
}
