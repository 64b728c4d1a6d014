/*
 * Forwards every ExecutorEvent it collects into a MutableSharedFlow, so those events reach that
 * shared flow's subscribers.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.vehicle.route.ExecutorEvent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

private class SharedFlowForwarder(
    private val flow: MutableSharedFlow<ExecutorEvent>,
) : FlowCollector<ExecutorEvent> {

    override suspend fun emit(value: ExecutorEvent) {
        flow.emit(value)
    }
}
