/*
 * Presents an aircraft executor and a skyhub executor as one MissionExecutor and decides, moment
 * by moment, which of the two it speaks for. The choice starts from both executors' execution and
 * upload states plus the last upload target. The autopilot state can then override it. That result
 * is shared once, and every public state and event stream follows the executor it currently names
 * through flatMapLatest. Uploads go to an executor chosen by mission type and are recorded as the
 * latest target; a finished execution clears that record and both executors' missions.
 */
package com.dalrevo.facade.vehicle.route

import com.sph.kotlin.logErrors
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.vehicle.Autopilot
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facade.vehicle.Capability
import com.dalrevo.facade.vehicle.route.validation.ValidationErrorType
import com.dalrevo.facade.vehicle.route.validation.Validator
import com.dalrevo.facade.vehicle.skyhub.SkyhubMission
import com.dalrevo.vsm.telemetry.Subsystem
import com.dalrevo.vsm.telemetry.SubsystemType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.commands.UploadResult

/**
 * if Aircraft and Skyhub are both in Executing State -> latest target or major executor
 * if Aircraft in Executing or Paused State -> Aircraft
 * if Skyhub Is Executing State or Paused -> Skyhub
 * if Aircraft and Skyhub both have a mission uploaded -> latest target or major executor
 * if only Aircraft has a mission uploaded -> Aircraft
 * if only Skyhub has a mission uploaded -> Skyhub
 * fallback -> latest target or major executor
 */
class CompositeMissionExecutor(
    private val autopilot: Autopilot,
    aircraft: MissionExecutor,
    skyhub: MissionExecutor
) : Subsystem(SubsystemType.User), MissionExecutor, AutoCloseable {

    /**
     * A SupervisorJob keeps one failing coroutine from cancelling the other eagerly shared flows
     * in this scope; close cancels the whole scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    /**
     * Executor that was last given a mission to upload, or null. It breaks ties when both
     * executors are in the same state. It is restored if that upload throws and reset after
     * ExecutionFinished.
     */
    private val latestMissionTarget = MutableStateFlow<MissionExecutor?>(null)
    /**
     * Tie-breaker used whenever no upload target is recorded.
     */
    private val majorExecutor = aircraft

    internal val aircraft: MissionExecutor = aircraft
    internal val skyhub: MissionExecutor = skyhub

    /**
     * Union of both capability sets; a capability offered by both appears once.
     */
    override val capabilities: Set<Capability> = setOf(*aircraft.capabilities.toTypedArray(), *skyhub.capabilities.toTypedArray())


    /**
     * Branch order decides ties. For example, aircraft Paused with skyhub Executing picks
     * aircraft, because the aircraft branch is tested before the skyhub one. Executing outranks an
     * uploaded mission.
     */
    private val _activeExecutor: Flow<MissionExecutor> = combine(
        aircraft.executionState,
        skyhub.executionState,
        aircraft.uploadingState,
        skyhub.uploadingState,
        latestMissionTarget,
    ) { aircraftExecution, skyhubExecution, aircraftUpload, skyhubUpload, target ->
        when {
            aircraftExecution is MissionExecutionState.Executing &&
                    skyhubExecution is MissionExecutionState.Executing ->
                target ?: majorExecutor

            aircraftExecution is MissionExecutionState.Executing ||
                    aircraftExecution is MissionExecutionState.Paused ->
                aircraft

            skyhubExecution is MissionExecutionState.Executing ||
                    skyhubExecution is MissionExecutionState.Paused ->
                skyhub

            aircraftUpload is MissionUploadingState.Uploaded &&
                    skyhubUpload is MissionUploadingState.Uploaded ->
                target ?: majorExecutor

            aircraftUpload is MissionUploadingState.Uploaded -> aircraft
            skyhubUpload is MissionUploadingState.Uploaded -> skyhub

            // Reached only when neither executor is executing, paused or holding an uploaded
            // mission.
            target != null -> target
            else -> majorExecutor
        }
    }

    /**
     * Autopilot state overrides the mission-based choice. In guided mode the reported owner wins
     * outright, and a hovering vehicle that is not controllable falls back to aircraft. Every
     * other state keeps activeExecutor.
     */
    private val autopilotMissionExecutor = autopilot.state.combine(_activeExecutor) { status, activeExecutor ->
        when (status) {
            is AutopilotState.Guided -> {
                when (status.owner) {
                    AutopilotState.Guided.Owner.FlightController -> aircraft
                    AutopilotState.Guided.Owner.Skyhub -> skyhub
                }
            }
            is AutopilotState.Hovering -> when {
                status.controllable -> activeExecutor
                else -> aircraft
            }

            AutopilotState.Landing,
            AutopilotState.ReturningToHome,
            is AutopilotState.StandingBy,
            AutopilotState.TakingOff,
            AutopilotState.Unknown -> activeExecutor
        }
    }
        // Only a change of executor goes on: a repeated one would restart the flows taken from it
        // below (flatMapLatest), and events sent meanwhile would be lost.
        .distinctUntilChanged()
        .shareIn(coroutineScope, started = SharingStarted.Eagerly, replay = 1)

    private class ExecutorTargetFlow(
        private val upstream: Flow<MissionExecutor>,
        private val owner: CompositeMissionExecutor
    ) : Flow<ExecutorTarget> {

        override suspend fun collect(collector: FlowCollector<ExecutorTarget>) {
            upstream.collect(ExecutorTargetCollector(collector, owner))
        }
    }

    /**
     * Tags the selected executor as Aircraft, Skyhub or Unknown, starting at Unknown until the
     * selection first emits.
     */
    val activeExecutorTarget: StateFlow<ExecutorTarget> = ExecutorTargetFlow(
        autopilotMissionExecutor,
        this
    ).stateIn(coroutineScope, SharingStarted.Eagerly, ExecutorTarget.Unknown)

    /**
     * Keeps each execution state paired with the executor that reported it, so pause, resume and
     * cancel act on the owner of the very state they checked. The initial pair assumes aircraft.
     */
    private val _executionState: StateFlow<State<MissionExecutionState>> = autopilotMissionExecutor
        .flatMapLatest { executor -> executor.executionState.map { State(executor, it) } }
        .stateIn(coroutineScope, SharingStarted.Eagerly, State(aircraft, aircraft.executionState.value))

    private class StateValueFlow(
        private val upstream: Flow<State<MissionExecutionState>>
    ) : Flow<MissionExecutionState> {
        override suspend fun collect(collector: FlowCollector<MissionExecutionState>) {
            upstream.collect(StateValueCollector(collector))
        }
    }

    /**
     * Unwraps the pair. It starts at Unknown, even though _executionState starts with aircraft's
     * current value.
     */
    override val executionState: StateFlow<MissionExecutionState> = StateValueFlow(_executionState)
        .stateIn(coroutineScope, SharingStarted.Eagerly, MissionExecutionState.Unknown)

    /**
     * Forwards events from the selected executor only, with no replay, so events emitted while
     * nothing collects are dropped.
     */
    override val events: SharedFlow<ExecutorEvent> = autopilotMissionExecutor
        .flatMapLatest { it.events }
        .shareIn(coroutineScope, SharingStarted.Eagerly, replay = 0)


    /**
     * Follows the selected executor's upload state; Unknown until the selection first emits.
     */
    override val uploadingState: StateFlow<MissionUploadingState> = autopilotMissionExecutor
        .flatMapLatest { it.uploadingState }
        .stateIn(coroutineScope, SharingStarted.Eagerly, MissionUploadingState.Unknown)

    init {
        // Events are ignored while no upload target is recorded. On ExecutionFinished both
        // executors are cleared, and the target is reset in finally so a throwing clear still
        // leaves it null.
        coroutineScope.launch {
            events.collect {
                latestMissionTarget.value ?: return@collect
                when (it) {
                    is ExecutorEvent.ExecutionStarted -> Unit
                    is ExecutorEvent.ExecutionInterrupted -> Unit
                    is ExecutorEvent.ExecutionFinished -> {
                        try {
                            clearMissions()
                        } finally {
                            latestMissionTarget.value = null
                        }
                    }
                }
            }
        }

        // Two string fields: a fixed name and the tag of the selected executor.
        stringField("name") {
            flowOf("Composite Mission Executor")
        }

        stringField("active_executor") {
            autopilotMissionExecutor.map {
                when (it) {
                    aircraft -> ExecutorTarget.Aircraft
                    skyhub -> ExecutorTarget.Skyhub
                    else -> ExecutorTarget.Unknown
                }.toString()
            }
        }
    }

    /**
     * Each clear has its own try, so a failure on aircraft still lets skyhub be cleared. Failures
     * are only logged and never rethrown.
     */
    private suspend fun clearMissions() {
        try {
            aircraft.clear()
        } catch (ex: Throwable) {
            logger.warn("Cannot clear mission on aircraft. Error message: {}", ex.message)
        }

        try {
            skyhub.clear()
        } catch (ex: Throwable) {
            logger.warn("Cannot clear mission on skyhub. Error message: {}", ex.message)
        }
    }

    override suspend fun validate(
        mission: AircraftMission,
        validators: List<Validator>
    ): List<ValidationErrorType> {
        // Validates on the executor the mission would be uploaded to, regardless of which executor
        // is currently selected.
        return resolveTarget(mission).validate(mission, validators)
    }

    /**
     * Steps run in order: resolve, check, record target, clear both, upload. Both executors are
     * cleared before uploading, so their old missions are gone even when the upload throws; only
     * the target record is rolled back.
     */
    override suspend fun upload(mission: AircraftMission, takeoffLocation: Location): UploadResult {
        val target = resolveTarget(mission)
        val prevTarget = latestMissionTarget.value
        checkActiveMission(target, prevTarget)
        latestMissionTarget.value = target
        clearMissions()
        return try {
            target.upload(mission, takeoffLocation)
        } catch (ex: Throwable) {
            latestMissionTarget.value = prevTarget
            throw ex
        }
    }

    /**
     * Checks the previous target if it differs from the new one, otherwise the new target itself.
     * Either passes only with execution NotExecuting or Unknown and upload Uploaded, NotUploaded
     * or Unknown. Example: skyhub was the previous target and is Executing, so a new aircraft
     * mission throws msg.
     */
    private fun checkActiveMission(
        target: MissionExecutor,
        otherTarget: MissionExecutor?,
        msg: String = Phrase.VehicleHasActiveRoute.localized,
    ) {
        if (otherTarget != null && target != otherTarget) {
            val uploadingState = otherTarget.uploadingState.value
            val execState = otherTarget.executionState.value
            if ((execState is MissionExecutionState.NotExecuting || execState is MissionExecutionState.Unknown) &&
                (uploadingState is MissionUploadingState.Uploaded
                        || uploadingState is MissionUploadingState.NotUploaded
                        || uploadingState is MissionUploadingState.Unknown // If cannot get state from another it also free to upload new route
                        )
            ) {
                return
            }
            throw IllegalStateException(msg)
        } else {
            val uploadingState = target.uploadingState.value
            val execState = target.executionState.value
            if ((execState is MissionExecutionState.NotExecuting || execState is MissionExecutionState.Unknown) &&
                (uploadingState is MissionUploadingState.Uploaded
                        || uploadingState is MissionUploadingState.NotUploaded
                        || uploadingState is MissionUploadingState.Unknown)
            ) {
                return
            }
            throw IllegalStateException(msg)
        }
    }

    override suspend fun start() {
        // Prefers the recorded target. Otherwise it takes the selection's replayed latest value,
        // which first waits for if none has been computed yet.
        val target = latestMissionTarget.value ?: autopilotMissionExecutor.first()
        check(target.uploadingState.value is MissionUploadingState.Uploaded) { "There no mission uploaded." }
        target.start()
    }

    override suspend fun pause() {
        // The owner read here is the executor whose state passed the check, not a separately read
        // selection.
        val state = _executionState.value
        check(state.value is MissionExecutionState.Executing) { "There is no mission executing." }
        state.owner.pause()
    }

    override suspend fun resume() {
        val state = _executionState.value
        check(state.value is MissionExecutionState.Paused) { "There is no mission to resume." }
        state.owner.resume()
    }

    override suspend fun cancel() {
        val state = _executionState.value
        check(
            state.value is MissionExecutionState.Executing
                    || state.value is MissionExecutionState.Paused
        ) { "There is no mission executing." }
        state.owner.cancel()
    }

    override suspend fun clear() {
        // Checks the selected executor's upload state, then clears only that executor, not both.
        check(uploadingState.value is MissionUploadingState.Uploaded) { "Mission is not uploaded." }
        autopilotMissionExecutor.first().clear()
    }

    private fun resolveTarget(mission: AircraftMission): MissionExecutor {
        // Every mission that is not a SkyhubMission goes to aircraft.
        return if (mission is SkyhubMission) skyhub else aircraft
    }


    /**
     * Pairs a value with the executor that produced it.
     */
    internal data class State<T>(val owner: MissionExecutor, val value: T)

    /**
     * Which executor is selected, as exposed by activeExecutorTarget and the active_executor
     * field.
     */
    sealed class ExecutorTarget {
        data object Aircraft : ExecutorTarget()

        data object Skyhub : ExecutorTarget()
        data object Unknown : ExecutorTarget()
    }

    /**
     * After cancellation the shared flows stop updating, and finished executions no longer trigger
     * clearing.
     */
    override fun close() {
        coroutineScope.cancel()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(CompositeMissionExecutor::class.java)
    }
}
