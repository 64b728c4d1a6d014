/*
 * Drives waypoint missions on MSDK-based drones: a mission's KMZ file is pushed to the aircraft,
 * then started, paused, resumed or stopped through the injected MSDK waypoint mission manager.
 * Execution state is a single StateFlow combined from MSDK's executing state, per-wayline
 * execution info, the uploading state kept by the base class and the actions the action monitor
 * reports as active. Events merge those this class emits itself with ones derived from MSDK's
 * executing-state and interrupt-reason reports. A completion tracker is rebuilt whenever the
 * uploading state changes and again on each start, and it watches the drone's location against the
 * last waypoint.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.companion.facade.dji.modern.vehicle.DjiMission
import com.dalrevo.companion.facade.dji.modern.vehicle.flow
import com.dalrevo.facade.DjiPhrase
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.vehicle.Autopilot
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facade.vehicle.Capability
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.ExecutorEvent
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionExecutorBase
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.tracking.AcceptanceRadius
import com.dalrevo.facade.vehicle.route.tracking.MissionCompletionTracker
import com.dalrevo.facade.vehicle.route.tracking.MissionCompletionTrackerByDroneLocation
import com.dalrevo.facade.vehicle.route.tracking.Waypoint
import com.dalrevo.facade.vehicle.route.validation.ValidationErrorType
import com.dalrevo.facade.vehicle.route.validation.Validator
import com.dalrevo.facades.dji.msdk5.DJIError
import com.dalrevo.facades.dji.msdk5.DjiToFutureAdapter
import com.dalrevo.facades.dji.msdk5.ErrorCodes
import com.dalrevo.facades.dji.msdk5.MissionExecutionEvent
import com.dalrevo.facades.dji.msdk5.listenActionExecution
import com.dalrevo.facades.dji.msdk5.listenExecutingState
import com.dalrevo.facades.dji.msdk5.listenExecutionEvents
import com.dalrevo.facades.dji.msdk5.listenWaylineExecutingInterruptReason
import com.dalrevo.facades.dji.msdk5.pushKMZFileToAircraft
import com.dalrevo.persist_state.AircraftState

import dji.sdk.keyvalue.key.FlightControllerKey
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import dji.v5.manager.interfaces.IWaypointMissionManager

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform

import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import ucs.vsm.sdk.commands.UploadResult

/**
 * The component controls the execution of the [AircraftMission] by MSDK-based drones.
 */
class DjiMissionExecutor private constructor(
    private val telemetryUpdateFrequency: Int,
    private val autopilot: Autopilot,
    aircraftState: AircraftState,
) : MissionExecutorBase<DjiMission>(aircraftState) {

    /**
     * Instances come only from create, because the constructor is private.
     */
    companion object {

        /**
         * One logger is shared by every instance and by the other internal classes of this
         * package.
         */
        internal val log: Logger = LoggerFactory.getLogger(DjiMissionExecutor::class.java)

        internal fun warnIncompatible(
            sent: WaypointMissionExecuteState,
            during: MissionUploadingState
        ) {
            // Only logs the conflict between the MSDK report and the uploading state, and leaves
            // both states unchanged.
            log.warn("MSDK sent '$sent' while the uploading state is '$during'.")
        }

        /**
         * Creates a new instance of the class. The initialization will be triggered automatically.
         */
        fun create(
            telemetryUpdateFrequency: Int,
            autopilot: Autopilot,
            aircraftState: AircraftState
        ): DjiMissionExecutor {
            // onInitialized runs only after the constructor returns, so every property initializer
            // below, including the eager flows, has already run when the base class initializes.
            val executor = DjiMissionExecutor(telemetryUpdateFrequency, autopilot, aircraftState)
            executor.onInitialized()
            return executor
        }
    }

    /**
     * MSDK Mission manager to which a mission is added.
     */
    private val msdkMissionManager by KoinJavaComponent.inject<IWaypointMissionManager>(
        IWaypointMissionManager::class.java
    )

    /**
     * The set is empty, so validate hands every validator an empty capability set.
     */
    override val capabilities: Set<Capability> = emptySet()

    /**
     * Null while no mission is uploaded; a tracker that is replaced is closed first if it is
     * AutoCloseable.
     */
    internal val completionTracker = MutableStateFlow<MissionCompletionTracker?>(null)

    /**
     * It is built from the base class's uploadingState and coroutineScope, which exist before this
     * initializer runs; its activeActions feeds executionState.
     */
    val actionListenerMonitor =
        DjiMissionActionExecutorMonitor(
            uploadState = this.uploadingState,
            actionExecutorFlow = msdkMissionManager.listenActionExecution(),
            coroutineScope = coroutineScope,
        )

    init {
        // This debug log has its own subscription to the action-execution flow, separate from the
        // one the monitor holds.
        coroutineScope.launch {
            msdkMissionManager.listenActionExecution()
                .collect { log.debug("Action execution: {}", it) }
        }
    }

    /**
     * combine emits nothing until all four inputs have emitted once; until then the state reads
     * Unknown, and after that any change in any input re-runs executionStateFor.
     */
    override val executionState: StateFlow<MissionExecutionState> =
        combine(
            msdkMissionManager.listenExecutingState(),
            merge(
                WaylineInfoMapFlow(msdkMissionManager.listenExecutionEvents()),
                // A finished route leaves no progress behind for the next run.
                msdkMissionManager.listenExecutingState()
                    .filter { it == WaypointMissionExecuteState.FINISHED }
                    .map { null }
            ).onStart { emitNoInfo() },
            uploadingState,
            actionListenerMonitor.activeActions
        ) { executeState, info, uploading, activeActions ->
            executionStateFor(executeState, info, uploading, activeActions)
        }
            .stateIn(
                coroutineScope,
                SharingStarted.Eagerly,
                MissionExecutionState.Unknown
            )

    /**
     * With no replay and no buffer, emit waits for collectors; events subscribes eagerly below, so
     * values emitted here reach it.
     */
    private val _events = MutableSharedFlow<ExecutorEvent>()

    /**
     * shareIn uses the default replay of zero, so a subscriber sees only events emitted after it
     * subscribes.
     */
    override val events: SharedFlow<ExecutorEvent> =
        merge(
            _events,
            // A FINISHED report becomes ExecutionCompleted or ExecutionCanceled, as the completion
            // tracker tells; distinctUntilChanged keeps a repeated FINISHED from emitting twice.
            flow {
                transformEvents(msdkMissionManager.listenExecutingState().distinctUntilChanged(), this)
            }
        ).shareIn(coroutineScope, SharingStarted.Eagerly)

    /**
     * Wraps the downstream collector in a CompletionEventCollector bound to this executor.
     */
    internal fun transformCollector(collector: FlowCollector<ExecutorEvent>): FlowCollector<WaypointMissionExecuteState> =
        CompletionEventCollector(collector, this)

    init {
        // Keeps the completion tracker in line with the uploaded mission
        coroutineScope.launch {
            uploadingState.collect { state ->
                (completionTracker.value as? AutoCloseable)?.close()
                // An Uploaded state gets a fresh tracker and any other state clears it; the
                // uploaded mission must be a DjiMission or the cast throws.
                completionTracker.value = (state as? MissionUploadingState.Uploaded)
                    ?.let { createMissionTracker(it.mission as DjiMission) }
            }
        }

        coroutineScope.launch {
            // Null reasons and the pilot's own breaks are dropped; the other reasons become
            // ExecutionInterrupted events.
            msdkMissionManager.listenWaylineExecutingInterruptReason()
                .filterNotNull()
                .collect(UserBreakFilter(UserReqBreakFilter(InterruptedEventMapper(_events))))
        }
    }

    override suspend fun validate(
        mission: AircraftMission,
        validators: List<Validator>
    ): List<ValidationErrorType> {
        // Each validator yields null when it accepts the mission, so only errors are kept; with no
        // validators the result is empty.
        return validators.mapNotNull { it.validate(mission, capabilities) }
    }

    override suspend fun doUpload(
        mission: DjiMission,
        takeoffLocation: Location,
        onProgress: (Float) -> Unit
    ): MissionUploadResult {

        val state = uploadingState.value
        // Because && binds tighter than ||, upload is refused while any execution is active, or
        // while the upload state is anything other than Uploaded, NotUploaded or Unknown; for
        // example, NotExecuting with Uploaded allows a re-upload.
        if (executionState.value !is MissionExecutionState.NotExecuting
            || state !is MissionUploadingState.Uploaded
            && state !is MissionUploadingState.NotUploaded
            && state !is MissionUploadingState.Unknown
        ) {
            throw IllegalStateException(Phrase.VehicleHasActiveRoute.localized.toString())
        }

        try {
            // Upload progress from MSDK is passed straight to onProgress.
            msdkMissionManager.pushKMZFileToAircraft(
                mission.kmzFilePath
            ) { progress -> onProgress(progress) }
        } catch (e: DJIError) {
            // Known MSDK codes are given localized messages, and other errors are rethrown
            // unchanged.
            throw wrapWithCustomMessage(e)
        }

        try {
            // The result carries the mission id and the localized "uploaded" phrase.
            return MissionUploadResult(
                mission = mission,
                result = UploadResult(
                    mission.id,
                    null,
                    Phrase.RouteUploadedToFlightController.localized
                )
            )
        } catch (e: DJIError) {
            throw wrapWithCustomMessage(e)
        }
    }

    /**
     * Replaces an original error translation with a localized one if possible.
     */
    private fun wrapWithCustomMessage(e: DJIError): Throwable {
        // Only these three codes are translated; any other code falls through to return the error
        // as it is.
        when (e.error.errorCode()) {
            ErrorCodes.WaylineExecutionInterrupted.CANNOT_EXECUTE_IN_CURRENT_STATUS_ERROR_CODE -> {
                return e.wrap(
                    original = "Illegal state for starting route.",
                    localized = DjiPhrase.IncorrectStatus.localized
                )
            }

            ErrorCodes.WaylineExecutionInterrupted.MISSION_FLYING_RADIUS_LIMIT_ERROR_CODE -> {
                return e.wrap(
                    original = "Route radius limit exceeded.",
                    localized = DjiPhrase.RadiusLimitExceeded.localized
                )
            }

            ErrorCodes.WaylineExecutionInterrupted.MISSION_FLYING_HEIGHT_LIMIT_ERROR_CODE -> {
                return e.wrap(
                    original = "Route height limit exceeded.",
                    localized = DjiPhrase.HeightLimitExceeded.localized
                )
            }
        }
        return e
    }

    private fun DJIError.wrap(original: String, localized: String): Throwable {
        // The message keeps the English text and the cause keeps the MSDK error, while
        // getLocalizedMessage gives the user-facing text.
        return object : Exception(original, this@wrap) {
            override fun getLocalizedMessage(): String = localized
        }
    }

    override suspend fun start() {
        val uploadingState = uploadingState.value
        // check throws IllegalStateException with the localized phrase when no mission is
        // uploaded.
        check(uploadingState is MissionUploadingState.Uploaded) {
            Phrase.RouteNotUploaded.localized
        }

        val autopilotState = autopilot.state.value
        // Only a StandingBy autopilot that is not ready to take off blocks the start; every other
        // autopilot state passes.
        if (autopilotState is AutopilotState.StandingBy && !autopilotState.isReadyToTakeoff) {
            throw IllegalStateException(DjiPhrase.DroneArmedOnGroundError.localized)
        }

        val mission = uploadingState.mission as DjiMission
        // The KMZ file name without its extension names the mission for MSDK; for example,
        // route_7.kmz gives route_7. doCancel derives the name the same way.
        val name = File(mission.kmzFilePath).nameWithoutExtension

        // Each run is tracked afresh: the tracker of an earlier run was closed when it finished.
        (completionTracker.value as? AutoCloseable)?.close()
        completionTracker.value = createMissionTracker(mission)

        // ExecutionStarted is emitted only if this call returns without throwing.
        DjiToFutureAdapter.suspendCoroutine(msdkMissionManager::startMission, name)

        _events.emit(
            ExecutorEvent.ExecutionStarted(
                message = Phrase.RouteStarted.localized,
                source = ExecutorEvent.Source.Vsm
            )
        )
    }

    internal fun createMissionTracker(mission: DjiMission): MissionCompletionTracker {
        // A mission with no waypoints gets a tracker whose isCompleted never emits and whose
        // isMissionCompleted stays false.
        return if (mission.path.waypoints.isEmpty()) {
            object : MissionCompletionTracker {
                override val isCompleted: Flow<Boolean> = emptyFlow()
                override val isMissionCompleted: Boolean = false
            }
        } else {
            // Locations come from the flight controller's 3D-location key, and a null reading
            // stays null.
            MissionCompletionTrackerByDroneLocation(
                aircraftLocation = FlightControllerKey.KeyAircraftLocation3D.flow()
                    .map {
                        it?.let { location ->
                            Location.fromDegrees(location.latitude, location.longitude)
                        }
                    },
                executionState = executionState,
                finishedWaypoint =
                    mission.path.waypoints.last().location.let {
                        // The index is that of the last waypoint; with five waypoints it is 4.
                        Waypoint(it, mission.path.waypoints.size - 1)
                    },
                acceptanceRadius = AcceptanceRadius.resolve(
                    speed = mission.path.waypoints.last().speed,
                    telemetryFrequency = telemetryUpdateFrequency
                )
            )
        }
    }

    override suspend fun pause() {
        // No state checks are made here, so success or failure comes from MSDK through the
        // adapter.
        DjiToFutureAdapter.suspendCoroutine(msdkMissionManager::pauseMission)
    }

    override suspend fun resume() {
        DjiToFutureAdapter.suspendCoroutine(msdkMissionManager::resumeMission)
    }

    override suspend fun doCancel() {
        val uploadingState = uploadingState.value
        // The same precondition as start applies: a mission must be uploaded before it can be
        // stopped.
        check(uploadingState is MissionUploadingState.Uploaded) {
            Phrase.RouteNotUploaded.localized
        }

        val mission = uploadingState.mission as DjiMission
        val name = File(mission.kmzFilePath).nameWithoutExtension

        // Stops the mission under the same file-derived name that start used.
        DjiToFutureAdapter.suspendCoroutine(msdkMissionManager::stopMission, name)
    }
}
