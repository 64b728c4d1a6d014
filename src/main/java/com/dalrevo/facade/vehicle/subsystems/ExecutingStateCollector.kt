/*
 * Forwards true to the wrapped collector for each value that is MissionExecutionState.Executing,
 * and false for anything else, null included.
 */
package com.dalrevo.facade.vehicle.subsystems

import com.dalrevo.facade.vehicle.route.MissionExecutionState

import kotlinx.coroutines.flow.FlowCollector

internal class ExecutingStateCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(value is MissionExecutionState.Executing)
    }
}
