/*
 * Maps each executor emitted by the composite's selection to an ExecutorTarget by comparing it
 * with the owner's aircraft and then skyhub executor, and emits that tag downstream. Anything
 * matching neither becomes Unknown.
 */
package com.dalrevo.facade.vehicle.route

import kotlinx.coroutines.flow.FlowCollector

internal class ExecutorTargetCollector(
    private val collector: FlowCollector<CompositeMissionExecutor.ExecutorTarget>,
    private val owner: CompositeMissionExecutor
) : FlowCollector<MissionExecutor> {
    override suspend fun emit(value: MissionExecutor) {
        collector.emit(
            when {
                value == owner.aircraft -> CompositeMissionExecutor.ExecutorTarget.Aircraft
                value == owner.skyhub -> CompositeMissionExecutor.ExecutorTarget.Skyhub
                else -> CompositeMissionExecutor.ExecutorTarget.Unknown
            }
        )
    }
}
