/*
 * Wraps an IDJIError flow so that collecting it runs the upstream through InterruptedEventMapper,
 * turning each error into one ExecutionInterrupted event.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.vehicle.route.ExecutorEvent

import dji.v5.common.error.IDJIError

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class InterruptedEventFlow(
    private val upstream: Flow<IDJIError>,
) : Flow<ExecutorEvent.ExecutionInterrupted> {

    override suspend fun collect(collector: FlowCollector<ExecutorEvent.ExecutionInterrupted>) {
        // The upstream is collected anew on every collect call; nothing is cached or shared
        // between collectors.
        upstream.collect(InterruptedEventMapper(collector))
    }
}
