package com.dalrevo.facade.vehicle

import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.stream.LiveStream
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.CompositeMissionExecutor
import com.dalrevo.facade.vehicle.route.ExecutorEvent
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionExecutor
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.skyhub.Skyhub
import com.dalrevo.facade.vehicle.subsystems.FlightController
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import com.dalrevo.facade.video.Video
import com.dalrevo.persist_state.AircraftState
import com.dalrevo.skyhub.SkyhubChannelDiscoverer
import com.dalrevo.vsm.telemetry.Subsystem
import com.dalrevo.vsm.telemetry.VehicleTelemetry
import com.dalrevo.vsm.telemetry.known.subsystems.Gimbal
import com.dalrevo.vsm.telemetry.known.subsystems.HorizontalObstacleDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ucs.vsm.sdk.commands.CommandList
import ucs.vsm.sdk.commands.ExecutableCommand
import ucs.vsm.sdk.commands.Interactive
import ucs.vsm.sdk.commands.asCommandList
import ucs.vsm.sdk.model.VehiclePlatform
import kotlin.time.Duration

/**
 * An aircraft model: its platform, properties and the factories of its parts.
 */
abstract class AircraftModel {
    abstract val ucsPlatform: VehiclePlatform
    abstract val name: String

    /**
     * How many telemetry updates per second the aircraft sends.
     */
    abstract val telemetryUpdateFrequency: Int
    abstract val state: AircraftState

    /**
     * Whether losing the Skyhub payload in a payload-guided flight leaves the pilot without
     * control.
     */
    abstract val lostControlWhenSkyhubDisconnected: Boolean

    /**
     * Finds the channel to a Skyhub payload; null when the model cannot carry one.
     */
    abstract val skyhubChannelDiscoverer: SkyhubChannelDiscoverer?

    abstract fun createAutopilot(skyhub: Skyhub?): Autopilot
    abstract fun createBatterySet(owner: SubsystemOwner): BatterySet
    abstract fun createHealth(): Health
    abstract fun createLidar(owner: SubsystemOwner): Lidar?
    abstract fun createAircraftMissionBuilder(): AircraftMission.Builder
    abstract fun createMissionExecutor(skyhub: Skyhub?): MissionExecutor
    abstract fun createRtkLink(): RtkLink
    abstract fun createFlightController(batteries: BatterySet, missionExecutor: MissionExecutor, autopilot: Autopilot): FlightController
    abstract fun createPayloadLink(): PayloadLink
    abstract fun createSkyhub(): Skyhub?
    abstract fun createHorizontalObstacleDetector(owner: SubsystemOwner): HorizontalObstacleDetector?
    abstract fun createObstacleAvoidance(owner: SubsystemOwner): ObstacleAvoidance?

    override fun toString(): String = name
}

/**
 * A connected aircraft: its parts built by [model], their telemetry, and the commands it offers
 * to the ground station ([applicationCommands] and those of its flight controller).
 */
abstract class Aircraft(
    val model: AircraftModel,
    val version: String,
    applicationCommands: List<ExecutableCommand>,
) : VehicleTelemetry(), SubsystemOwner, Interactive {

    /**
     * Things that happen to the aircraft, for sounds and notifications.
     */
    sealed class Event {
        data object CameraTrigger : Event()
        data object VideoRecordStarted : Event()
        data object VideoRecordStopped : Event()
        data object ObstacleDetected : Event()

        /**
         * Waypoint [index] (zero-based, native) of the route was reached.
         */
        data class WaypointReached(val index: Int) : Event()

        data class Route(val event: ExecutorEvent) : Event()
    }

    abstract val sn: String
    abstract val gimbal: Gimbal
    abstract val video: Video
    abstract val events: SharedFlow<Event>
    abstract val liveStream: LiveStream

    final override fun <T : Subsystem> register(factory: () -> T): T = subsystem(factory)

    val skyhub: Skyhub? = model.createSkyhub()
    val autopilot: Autopilot = model.createAutopilot(skyhub)
    val health: Health = model.createHealth()
    val batteries: BatterySet = model.createBatterySet(this)
    val lidar: Lidar? = model.createLidar(this)
    val obstacleAvoidance: ObstacleAvoidance? = model.createObstacleAvoidance(this)
    val horizontalObstacleDetector: HorizontalObstacleDetector? = model.createHorizontalObstacleDetector(this)

    private val rtkLink: RtkLink = model.createRtkLink()
    private val payloadLink: PayloadLink = model.createPayloadLink()

    val rtk: StateFlow<Rtk?> = rtkLink.rtk

    /**
     * The aircraft's own executor, combined with the Skyhub's when the aircraft carries one.
     */
    val missionExecutor: MissionExecutor = model.createMissionExecutor(skyhub).let { aircraftExecutor ->
        if (skyhub == null) aircraftExecutor
        else register { CompositeMissionExecutor(autopilot, aircraftExecutor, skyhub.missionExecutor) }
    }

    val flightController: FlightController =
        // Linked before it is registered: registering starts publishing its fields, and some
        // (satellite_count) read the links.
        register { model.createFlightController(batteries, missionExecutor, autopilot).also { it.initialize(rtkLink, payloadLink) } }.also {
            it.listenHorizontalObstacleAvoidanceOff(
                obstacleAvoidance?.isHorizontalObstacleAvoidanceEnabled,
                obstacleAvoidance?.avoidanceType
            )
        }

    val executionState: StateFlow<MissionExecutionState> = missionExecutor.executionState
    val executorEvent: SharedFlow<ExecutorEvent> = missionExecutor.events
    val uploadingState: StateFlow<MissionUploadingState> = missionExecutor.uploadingState
    val flightTime: Flow<Duration?> = flightController.flightTime

    override val commands: CommandList<ExecutableCommand> =
        (applicationCommands + flightController.commands).asCommandList()

    /**
     * Closes the parts the aircraft built.
     */
    override fun onClose() {
        listOf(missionExecutor, autopilot, rtkLink, payloadLink, health, skyhub)
            .filterIsInstance<AutoCloseable>()
            .forEach { it.close() }
    }
}

/**
 * The events of an aircraft: the route events of its executor and the waypoints it reaches;
 * subclasses add the events of the vehicle itself through [mutableEvents].
 */
abstract class AircraftEvent(
    coroutineScope: CoroutineScope,
    executionStateFlow: Flow<MissionExecutionState?>,
    executorEvent: Flow<ExecutorEvent?>
) {
    protected val mutableEvents = MutableSharedFlow<Aircraft.Event>(extraBufferCapacity = 16)

    val events: SharedFlow<Aircraft.Event> = mutableEvents.asSharedFlow()

    init {
        coroutineScope.launch {
            executorEvent.filterNotNull().collect { mutableEvents.emit(Aircraft.Event.Route(it)) }
        }
        coroutineScope.launch {
            var previous: Int? = null
            executionStateFlow
                .map { (it as? MissionExecutionState.Executing.WaypointMission)?.currentCommandIndex }
                .collect { current ->
                    val last = previous
                    // Heading on to a later waypoint means the one before it was reached.
                    if (last != null && current != null && current > last) {
                        mutableEvents.emit(Aircraft.Event.WaypointReached(last))
                    }
                    previous = current
                }
        }
    }
}
