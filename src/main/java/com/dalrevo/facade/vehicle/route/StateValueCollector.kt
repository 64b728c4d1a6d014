/*
 * Passes only the execution state of each owner-and-state pair downstream, dropping which executor
 * reported it.
 */
package com.dalrevo.facade.vehicle.route

import kotlinx.coroutines.flow.FlowCollector

internal class StateValueCollector(
    private val collector: FlowCollector<MissionExecutionState>
) : FlowCollector<CompositeMissionExecutor.State<MissionExecutionState>> {
    override suspend fun emit(value: CompositeMissionExecutor.State<MissionExecutionState>) {
        collector.emit(value.value)
    }
}
