/*
 * Keeps the executor's completion tracker in step with mission upload state by writing directly
 * into executor.completionTracker. Uploaded installs a tracker for that mission, NotUploaded and
 * Unknown clear it, and Uploading leaves it unchanged.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.companion.facade.dji.modern.vehicle.DjiMission
import com.dalrevo.facade.vehicle.route.MissionUploadingState

import kotlinx.coroutines.flow.FlowCollector

private class MissionUploadingStateCollector(
    private val executor: DjiMissionExecutor,
) : FlowCollector<MissionUploadingState> {

    override suspend fun emit(value: MissionUploadingState) {
        when (value) {
            is MissionUploadingState.Uploaded -> {
                (executor.completionTracker.value as? AutoCloseable)
                    ?.close()
                executor.completionTracker.value =
                    executor.createMissionTracker(value.mission as DjiMission)
                DjiMissionExecutor.log.debug("Mission completion tracker created.")
            }

            MissionUploadingState.NotUploaded,
            MissionUploadingState.Unknown,
                -> {
                (executor.completionTracker.value as? AutoCloseable)
                    ?.close()
                executor.completionTracker.value = null
                DjiMissionExecutor.log.debug("Mission completion tracker cleared.")
            }

            is MissionUploadingState.Uploading -> Unit
        }
    }
}
