/*
 * Forwards true to the wrapped collector for each Paused mission state, and false for every other
 * value, null included.
 */
package com.dalrevo.facade.vehicle.subsystems

import com.dalrevo.facade.vehicle.route.MissionExecutionState

import kotlinx.coroutines.flow.FlowCollector

internal class PausedStateCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) = collector.emit(value is MissionExecutionState.Paused)
}
