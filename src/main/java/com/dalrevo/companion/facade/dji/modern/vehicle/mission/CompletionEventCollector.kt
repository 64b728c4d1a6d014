/*
 * Watches DJI waypoint execution states and turns only FINISHED into one facade event for the
 * wrapped collector. The event is completed or canceled depending on the executor's completion
 * tracker as it stands at that moment. Every other state is dropped.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.Phrase
import com.dalrevo.facade.vehicle.route.ExecutorEvent

import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState.*

import kotlinx.coroutines.flow.FlowCollector

internal class CompletionEventCollector(
    private val collector: FlowCollector<ExecutorEvent>,
    private val executor: DjiMissionExecutor,
) : FlowCollector<WaypointMissionExecuteState> {
    /**
     * Because the when is the expression body, it must cover every enum entry, so a new DJI state
     * will not compile until it is listed below.
     */
    override suspend fun emit(value: WaypointMissionExecuteState) = when (value) {
        FINISHED -> {
            // The tracker's isMissionCompleted picks the event: for example, false yields
            // ExecutionCanceled with the RouteCanceled phrase, while true yields
            // ExecutionCompleted.
            executor.completionTracker.value?.run {
                collector.emit(
                    if (isMissionCompleted) ExecutorEvent.ExecutionCompleted(
                        message = Phrase.RouteCompleted.localized,
                        source = ExecutorEvent.Source.Vsm,
                    ) else ExecutorEvent.ExecutionCanceled(
                        message = Phrase.RouteCanceled.localized,
                        source = ExecutorEvent.Source.Vsm,
                    ),
                )

                // The tracker is closed only after its event has been emitted, and only if it
                // implements AutoCloseable. If the tracker is null, nothing is emitted and only a
                // warning is logged.
                if (this is AutoCloseable) close()
            } ?: DjiMissionExecutor.log.warn(
                "Completion tracker is null unexpectedly" + " " +
                        "this may cause the mission completion event to be lost.",
            )
        }

        ENTER_WAYLINE,
        EXECUTING,
        RECOVERING,
        RETURN_TO_START_POINT,
        INTERRUPTED,
        UPLOADING,
        PREPARING,
        READY,
        NOT_SUPPORTED,
        IDLE,
        UNKNOWN,
        DISCONNECTED,
        -> Unit
    }
}
