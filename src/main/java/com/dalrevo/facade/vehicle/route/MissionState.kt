package com.dalrevo.facade.vehicle.route

import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.vehicle.Capability
import com.dalrevo.facade.vehicle.route.validation.ValidationErrorType
import com.dalrevo.facade.vehicle.route.validation.Validator
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import ucs.vsm.sdk.commands.UploadResult

/**
 * Whether a route is on the vehicle.
 */
sealed class MissionUploadingState {
    data object Unknown : MissionUploadingState()
    data object NotUploaded : MissionUploadingState()

    /**
     * [progress] goes from 0 to 1.
     */
    data class Uploading(val progress: Float) : MissionUploadingState()

    data class Uploaded(val mission: AircraftMission) : MissionUploadingState() {
        val missionId: Int
            get() = mission.id
    }
}

/**
 * Whether the vehicle flies a route.
 */
sealed class MissionExecutionState {
    data object Unknown : MissionExecutionState()
    data object NotExecuting : MissionExecutionState()

    data class Paused(
        val currentWaypointIndex: Int?,
        val mission: AircraftMission? = null,
        val missionId: Int? = mission?.id
    ) : MissionExecutionState()

    sealed class Executing : MissionExecutionState() {
        /**
         * Flying route [missionId] at native command (waypoint) [currentCommandIndex], running
         * [actions].
         */
        data class WaypointMission(
            val mission: AircraftMission,
            val missionId: Int,
            val currentCommandIndex: Int,
            val actions: List<MissionAction> = emptyList()
        ) : Executing()

        /**
         * Going back to the route after a pause, towards [currentWaypointIndex] when known.
         */
        data class Resuming(
            val missionId: Int,
            val mission: AircraftMission? = null,
            val currentWaypointIndex: Int? = null
        ) : Executing()

        /**
         * Executing something the application cannot place in a route.
         */
        data object UnknownMission : Executing()
    }
}

/**
 * Something that happened to the route, told to the operator by [message].
 */
sealed class ExecutorEvent(val message: String, val source: Source) {

    enum class Source { Vsm, Vehicle }

    class ExecutionStarted(message: String, source: Source) : ExecutorEvent(message, source)

    open class ExecutionFinished(message: String, source: Source) : ExecutorEvent(message, source)

    /**
     * The route finished after the vehicle reached its last waypoint.
     */
    class ExecutionCompleted(message: String, source: Source) : ExecutionFinished(message, source)

    /**
     * The route finished before the vehicle reached its last waypoint (it was stopped).
     */
    class ExecutionCanceled(message: String, source: Source) : ExecutionFinished(message, source)

    class ExecutionInterrupted(message: String, source: Source) : ExecutorEvent(message, source)

    override fun toString(): String = "${javaClass.simpleName}($message, $source)"
}

/**
 * Uploads routes to a vehicle (or a payload) and runs them.
 */
interface MissionExecutor {
    val capabilities: Set<Capability>
    val executionState: StateFlow<MissionExecutionState>
    val uploadingState: StateFlow<MissionUploadingState>
    val events: SharedFlow<ExecutorEvent>

    /**
     * The errors [validators] find in [mission]; empty when it may be uploaded.
     */
    suspend fun validate(mission: AircraftMission, validators: List<Validator>): List<ValidationErrorType>

    suspend fun upload(mission: AircraftMission, takeoffLocation: Location): UploadResult

    suspend fun start()

    suspend fun pause()

    suspend fun resume()

    /**
     * Stops the route the vehicle flies.
     */
    suspend fun cancel()

    /**
     * Removes the uploaded route.
     */
    suspend fun clear()
}

/**
 * The route actions a vehicle runs now.
 */
interface MissionActionListenerMonitor {
    val activeActions: StateFlow<List<MissionAction>>
}
