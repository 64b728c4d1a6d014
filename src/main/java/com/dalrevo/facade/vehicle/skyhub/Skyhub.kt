/*
 * Connects the application to a Skyhub payload and runs its routes. A flow started eagerly in the
 * scope finds the payload's channel and publishes a controller, which stays null until then. Both
 * the terrain-following and Grasshopper algorithms share that controller inside a composite. The
 * inner executor turns the composite's mission state into MissionExecutionState and events. An
 * upload saves the route file to disk and then sends the same bytes through the controller.
 * Declaration order matters: the algorithm must exist before the executor, whose executionState
 * reads algorithm.missionState while it is being built.
 */
package com.dalrevo.facade.vehicle.skyhub

import com.dalrevo.facade.Phrase
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.vehicle.Capability
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.ExecutorEvent
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionExecutorBase
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.validation.ValidationErrorType
import com.dalrevo.facade.vehicle.route.validation.Validator
import com.dalrevo.persist_state.AircraftState
import com.dalrevo.skyhub.SkyhubChannelDiscoverer
import com.dalrevo.skyhub.messaging.MissionState
import com.sph.kotlin.logErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.commands.UploadResult
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * A Skyhub payload on the aircraft: the link to it and the executor of its (terrain-following)
 * routes, which are kept in [routeStorageDir].
 */
class Skyhub(
    private val channelDiscoverer: SkyhubChannelDiscoverer,
    state: AircraftState,
    private val routeStorageDir: File
) : AutoCloseable {

    /**
     * Runs the discovery of the channel; close cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + logErrors())

    /**
     * Null until the payload's channel is found.
     */
    val controller: StateFlow<PayloadController?> = flow {
        // Makes null the first value, matching the stateIn initial value, while discover suspends.
        emit(null)
        // If discover throws, the flow ends and controller stays null, so later uploads fail their
        // connection check.
        val channel = channelDiscoverer.discover()
        log.info("Skyhub found.")
        emit(SkyhubPayloadController(channel))
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Both algorithms read the same controller StateFlow, so both see the payload as soon as it is
     * found.
     */
    private val algorithm = CompositeTargetAlgorithm(
        TerrainFollowingAlgorithm(controller),
        GrasshopperAlgorithm(controller)
    )

    /**
     * onInitialized is called once the executor is fully built, so the restored route does not
     * race its field initialisers.
     */
    val missionExecutor: SkyhubMissionExecutor = SkyhubMissionExecutor(state).also { it.onInitialized() }

    /**
     * The executor goes first so its coroutines stop before the algorithm they observe is closed.
     */
    override fun close() {
        missionExecutor.close()
        algorithm.close()
        scope.cancel()
    }

    /**
     * Runs Skyhub routes through the payload's algorithms.
     */
    inner class SkyhubMissionExecutor(state: AircraftState) : MissionExecutorBase<SkyhubMission>(state) {

        /**
         * Passed to every validator in validate.
         */
        override val capabilities: Set<Capability> = setOf(Capability.TerrainFollowing)

        /**
         * With subscribers present, up to 8 events are buffered before emit suspends; with none,
         * events are dropped because there is no replay.
         */
        private val mutableEvents = MutableSharedFlow<ExecutorEvent>(extraBufferCapacity = 8)
        override val events: SharedFlow<ExecutorEvent> = mutableEvents.asSharedFlow()

        /**
         * Reports Unknown until the algorithm's first mission state arrives.
         */
        override val executionState: StateFlow<MissionExecutionState> = algorithm.missionState
            .map { missionState ->
                when (missionState) {
                    // The payload reports no waypoint index, so a running route can only be shown
                    // as UnknownMission.
                    MissionState.Executing -> MissionExecutionState.Executing.UnknownMission
                    // The waypoint index is unknown, and the mission is whatever is Uploaded at
                    // the moment the pause is seen.
                    MissionState.Paused -> MissionExecutionState.Paused(
                        null,
                        (uploadingState.value as? MissionUploadingState.Uploaded)?.mission
                    )
                    // Idle, Uploaded and Completed all mean the vehicle is not flying a route.
                    MissionState.Idle, MissionState.Uploaded, MissionState.Completed -> MissionExecutionState.NotExecuting
                }
            }
            .stateIn(coroutineScope, SharingStarted.Eagerly, MissionExecutionState.Unknown)

        init {
            coroutineScope.launch {
                // Every Completed value the flow emits produces one plain ExecutionFinished event
                // from the Vehicle source.
                algorithm.missionState.filter { it == MissionState.Completed }.collect {
                    mutableEvents.emit(ExecutorEvent.ExecutionFinished(Phrase.RouteCompleted.localized, ExecutorEvent.Source.Vehicle))
                }
            }
        }

        /**
         * Runs every validator and drops the nulls, so the errors come back in validator order and
         * the list is empty when all pass.
         */
        override suspend fun validate(mission: AircraftMission, validators: List<Validator>): List<ValidationErrorType> =
            validators.mapNotNull { it.validate(mission, capabilities) }

        override suspend fun doUpload(
            mission: SkyhubMission,
            takeoffLocation: Location,
            onProgress: (Float) -> Unit
        ): MissionUploadResult {
            // Throwing here happens before any progress report, so the base class puts the
            // previous uploading state back.
            val link = checkNotNull(controller.value) { "Skyhub is not connected." }
            val bytes = ByteArrayOutputStream().also { output -> mission.writeTo { output } }.toByteArray()
            withContext(Dispatchers.IO) {
                routeStorageDir.mkdirs()
                // The file is named after the route id plus the format's extension; for example,
                // route 12 with ".skyr" becomes 12.skyr, and a later upload with the same id
                // overwrites it.
                File(routeStorageDir, "${mission.id}${mission.format.fileExtension}").writeBytes(bytes)
            }
            // Reporting 0 marks the transfer as begun, so if link.upload fails the base class sets
            // NotUploaded instead of the previous state.
            onProgress(0f)
            link.upload(bytes)
            onProgress(1f)
            val status = Phrase.RouteUploadedToSkyhub.localized + " " +
                Phrase.UseCustomPayloadMonitorToConfigureAndActivateTtfMission.localized
            return MissionUploadResult(mission, UploadResult(mission.id, null, status))
        }

        override suspend fun start() {
            // Without an uploaded route this throws IllegalStateException with the localized
            // message and nothing is started.
            check(uploadingState.value is MissionUploadingState.Uploaded) { Phrase.RouteNotUploaded.localized }
            algorithm.start()
            // Emitted only after algorithm.start returns without throwing.
            mutableEvents.emit(ExecutorEvent.ExecutionStarted(Phrase.RouteStarted.localized, ExecutorEvent.Source.Vsm))
        }

        override suspend fun pause() = algorithm.pause()

        override suspend fun resume() = algorithm.resume()

        /**
         * Reached through the base cancel; the uploading state is left unchanged.
         */
        override suspend fun doCancel() = algorithm.clear()

        override suspend fun clear() {
            // The payload is told to clear only when a route is recorded as uploaded; the state
            // and the kept record are reset in every case.
            if (uploadingState.value is MissionUploadingState.Uploaded) {
                algorithm.clear()
            }
            super.clear()
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(Skyhub::class.java)
    }
}
