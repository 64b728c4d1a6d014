/*
 * For each incoming error, picks a reason text by error code, wraps it in the localized
 * route-interrupted phrase and emits exactly one event tagged with the Vsm source.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.Phrase
import com.dalrevo.facade.vehicle.route.ExecutorEvent
import com.dalrevo.facades.dji.msdk5.ErrorCodes

import dji.v5.common.error.IDJIError

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps DJI interruption errors to localized execution-interrupted events.
 */
internal class InterruptedEventMapper(
    private val collector: FlowCollector<ExecutorEvent.ExecutionInterrupted>,
) : FlowCollector<IDJIError> {

    override suspend fun emit(value: IDJIError) {
        // Obstacle avoidance gets its own reason, and the radius, boundary and avoid-radius limit
        // codes share the max-distance reason. Any other code falls back to the error's
        // description, or to the raw error code when the description is null.
        val reason = when (value.errorCode()) {
            ErrorCodes.OBSTACLE_AVOIDANCE_ERROR_CODE ->
                Phrase.RouteInterrupted.Reason.ObstacleAvoidance.localized
            ErrorCodes.RADIUS_LIMIT,
            ErrorCodes.BOUNDARY_LIMIT,
            ErrorCodes.INTERRUPT_REASON_AVOID_RADIUS_LIMIT,
                -> Phrase.RouteInterrupted.Reason.MaxDistanceReached.localized

            else -> value.description() ?: value.errorCode()
        }
        val event = ExecutorEvent.ExecutionInterrupted(
            Phrase.RouteInterrupted.getLocalized(reason),
            ExecutorEvent.Source.Vsm,
        )
        collector.emit(event)
    }
}
