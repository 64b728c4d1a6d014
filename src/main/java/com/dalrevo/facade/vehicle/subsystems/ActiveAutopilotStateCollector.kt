/*
 * Maps each emitted value to a Boolean that tells the downstream collector whether the autopilot
 * state counts as active.
 */
package com.dalrevo.facade.vehicle.subsystems

import com.dalrevo.facade.vehicle.AutopilotState

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveAutopilotStateCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) = collector.emit(
        value.let {
            // Any other state, including null or a value that is not an AutopilotState, maps to
            // false.
            it is AutopilotState.TakingOff
                    || it is AutopilotState.Guided
                    || it is AutopilotState.Hovering
        }
    )
}
