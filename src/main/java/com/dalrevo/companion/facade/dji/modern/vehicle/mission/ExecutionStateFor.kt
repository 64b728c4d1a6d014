/*
 * Maps each DJI waypoint execution state to a facade execution state. The upload state supplies
 * the mission, and the optional wayline info supplies the position. States that only occur while a
 * mission runs need an Uploaded upload state; any other upload state logs the mismatch through the
 * executor and yields Unknown. Idle, ready, uploading, finished and returning states report
 * NotExecuting regardless of the upload state or info.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.MissionUploadingState.NotUploaded
import com.dalrevo.facade.vehicle.route.MissionUploadingState.Unknown

import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState.*

// Combines the DJI execution state with the upload state into the facade execution state.
@Suppress("DuplicatedCode")
internal fun executionStateFor(
    state: WaypointMissionExecuteState,
    info: WaylineExecutingInfo?,
    uploadingState: MissionUploadingState,
    actions: List<MissionAction>
): MissionExecutionState {
    return when (state) {
        // DISCONNECTED and UNKNOWN both give Unknown, whatever the upload state or info.
        DISCONNECTED -> MissionExecutionState.Unknown
        NOT_SUPPORTED -> MissionExecutionState.NotExecuting
        UNKNOWN -> {
            MissionExecutionState.Unknown
        }

        UPLOADING -> {
            MissionExecutionState.NotExecuting
        }

        READY -> MissionExecutionState.NotExecuting
        PREPARING -> {
            when (uploadingState) {
                is MissionUploadingState.Uploaded -> {
                    // Without wayline info the result is UnknownMission rather than a
                    // WaypointMission. With info at waypoint index 4, currentCommandIndex becomes
                    // 5.
                    if (info != null) MissionExecutionState.Executing.WaypointMission(
                        mission = uploadingState.mission,
                        missionId = uploadingState.mission.id,
                        currentCommandIndex = info.currentWaypointIndex + 1
                    )
                    else MissionExecutionState.Executing.UnknownMission
                }

                Unknown, NotUploaded, is MissionUploadingState.Uploading -> {
                    // Logs the incompatible state pair before falling back to Unknown; every
                    // active-state branch below repeats this fallback.
                    DjiMissionExecutor.warnIncompatible(state, uploadingState)
                    MissionExecutionState.Unknown
                }
            }
        }

        ENTER_WAYLINE, EXECUTING -> {
            when (uploadingState) {
                is MissionUploadingState.Uploaded -> {
                    // ENTER_WAYLINE pins currentCommandIndex to 0, while EXECUTING shifts the
                    // index by one, so waypoint index 2 becomes 3. Only this branch passes
                    // actions, and it reads missionId from the upload state rather than
                    // mission.id.
                    if (info != null) MissionExecutionState.Executing.WaypointMission(
                        mission = uploadingState.mission,
                        missionId = uploadingState.missionId,
                        currentCommandIndex = if (state == ENTER_WAYLINE) 0 else
                            info.currentWaypointIndex + 1,
                        actions = actions
                    ) else MissionExecutionState.Executing.UnknownMission
                }

                is MissionUploadingState.Uploading, Unknown, NotUploaded -> {
                    DjiMissionExecutor.warnIncompatible(state, uploadingState)
                    MissionExecutionState.Unknown
                }
            }
        }

        INTERRUPTED -> {
            when (uploadingState) {
                is MissionUploadingState.Uploaded -> {
                    // Unlike the executing branches, missing info still yields Paused, with a null
                    // waypoint index, so the uploaded mission is reported even without a position.
                    if (info != null) MissionExecutionState.Paused(
                        mission = uploadingState.mission,
                        missionId = uploadingState.mission.id,
                        currentWaypointIndex = info.currentWaypointIndex + 1
                    )
                    else MissionExecutionState.Paused(
                        mission = uploadingState.mission,
                        missionId = uploadingState.mission.id,
                        currentWaypointIndex = null
                    )
                }

                Unknown, NotUploaded, is MissionUploadingState.Uploading -> {
                    DjiMissionExecutor.warnIncompatible(state, uploadingState)
                    MissionExecutionState.Unknown
                }
            }
        }

        RECOVERING -> {
            when (uploadingState) {
                is MissionUploadingState.Uploaded -> {
                    // Follows the INTERRUPTED shape: Resuming always carries the mission, and
                    // currentWaypointIndex stays null when info is absent.
                    if (info != null) MissionExecutionState.Executing.Resuming(
                        mission = uploadingState.mission,
                        missionId = uploadingState.mission.id,
                        currentWaypointIndex = info.currentWaypointIndex + 1
                    )
                    else MissionExecutionState.Executing.Resuming(
                        mission = uploadingState.mission,
                        missionId = uploadingState.mission.id,
                        currentWaypointIndex = null
                    )
                }

                Unknown, NotUploaded, is MissionUploadingState.Uploading -> {
                    DjiMissionExecutor.warnIncompatible(state, uploadingState)
                    MissionExecutionState.Unknown
                }
            }
        }

        // Returning to the start point is reported as NotExecuting, with no mission or index
        // attached.
        RETURN_TO_START_POINT -> MissionExecutionState.NotExecuting
        FINISHED,
        IDLE -> MissionExecutionState.NotExecuting
    }
}
