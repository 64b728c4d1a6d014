/*
 * Provides the vehicle-layer fakes used by the executor and flight-controller tests. They record
 * each call as a string in a public calls list and expose their state as MutableStateFlow fields.
 * A test therefore sets state directly and asserts on the recorded order or on the absence of a
 * call. Tests call link right after constructing a TestFlightController. link passes the base
 * class's initialize an RTK link over the given receiver flow and a payload link that holds no
 * payload.
 */
package com.dalrevo.facade.vehicle

import com.dalrevo.facade.route.FailsafeAction
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.ExecutorEvent
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionExecutor
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.Payload
import com.dalrevo.facade.vehicle.route.validation.Validator
import com.dalrevo.facade.vehicle.skyhub.SkyhubMission
import com.dalrevo.facade.vehicle.subsystems.FlightController
import com.dalrevo.persist_state.AircraftState
import com.dalrevo.persist_state.database.AircraftStateDao
import com.dalrevo.persist_state.database.AircraftStateEntry
import com.dalrevo.skyhub.protocol.onboard.OnboardMessage
import com.dalrevo.vsm.telemetry.known.LatLon
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import ucs.vsm.sdk.commands.MissionAction
import ucs.vsm.sdk.commands.UploadResult
import ucs.vsm.sdk.model.VehiclePlatform
import kotlin.time.Duration

/** Test doubles of the vehicle layer (the drone SDK side). */

class MemoryStateDao : AircraftStateDao {
    /**
     * Keyed by serial number and key together, so the same key stays separate for each aircraft.
     * read gives null for any pair that was never written or has been removed.
     */
    val values = mutableMapOf<Pair<String, String>, String>()
    override fun read(serialNumber: String, key: String) = values[serialNumber to key]
    /**
     * A second write to the same pair replaces the earlier value.
     */
    override fun write(entry: AircraftStateEntry) { values[entry.serialNumber to entry.key] = entry.value }
    override fun remove(serialNumber: String, key: String) { values.remove(serialNumber to key) }
}

/** A link that no remote controller has joined. */
class NoRcLink : RcLink {
    /**
     * A MutableStateFlow starting at null, which no code here ever sets.
     */
    override val rc = MutableStateFlow<RemoteController?>(null)
    override fun onDestroy() = Unit
}

/** A Skyhub status data message of algorithm [type] (1 terrain following, 2 Grasshopper). */
fun skyhubStatus(type: Int, algorithmStatus: Int, missionState: Int) =
    byteArrayOf(OnboardMessage.DATA.toByte(), type.toByte(), algorithmStatus.toByte(), missionState.toByte())

class FakeAutopilot : Autopilot {
    // Starts Unknown and never changes, because the commands only record their names.
    override val state = MutableStateFlow<AutopilotState>(AutopilotState.Unknown)
    // Commands append in call order, so a test can assert exact sequences or that no call
    // happened.
    val calls = mutableListOf<String>()
    override suspend fun takeoff() { calls += "takeoff" }
    override suspend fun land() { calls += "land" }
    override suspend fun returnHome() { calls += "returnHome" }
    override suspend fun hold() { calls += "hold" }
}

class FakeExecutor : MissionExecutor {
    /**
     * Empty, so validate passes each validator an empty capability set.
     */
    override val capabilities = emptySet<Capability>()
    override val executionState = MutableStateFlow<MissionExecutionState>(MissionExecutionState.NotExecuting)
    override val uploadingState = MutableStateFlow<MissionUploadingState>(MissionUploadingState.NotUploaded)
    /**
     * Nothing here emits on this flow.
     */
    override val events = MutableSharedFlow<ExecutorEvent>()
    val calls = mutableListOf<String>()

    override suspend fun validate(mission: AircraftMission, validators: List<Validator>) =
        validators.mapNotNull { it.validate(mission, capabilities) }

    /**
     * Only upload changes state: it records the call, marks the mission uploaded and reports
     * success. The result carries the mission's id, a null second field and the status "uploaded"
     * that the flight-controller test checks.
     */
    override suspend fun upload(mission: AircraftMission, takeoffLocation: Location): UploadResult {
        calls += "upload"
        uploadingState.value = MissionUploadingState.Uploaded(mission)
        return UploadResult(mission.id, null, "uploaded")
    }

    /**
     * The execution commands record their names but leave executionState unchanged. Tests set that
     * state themselves to act out a running or paused route.
     */
    override suspend fun start() { calls += "start" }
    override suspend fun pause() { calls += "pause" }
    override suspend fun resume() { calls += "resume" }
    override suspend fun cancel() { calls += "cancel" }
    override suspend fun clear() { calls += "clear" }
}

/** A flight controller whose sources are settable flows; routes are built as Skyhub routes. */
class TestFlightController(
    executor: MissionExecutor,
    autopilot: Autopilot,
    state: AircraftState,
    settings: AppSettings = AppSettings("test", null)
) : FlightController(BatterySet(emptyList()), executor, autopilot, settings, VehiclePlatform.DjiMatrice350RTK, state,
    { SkyhubMission.Builder() }) {

    // Settable flows the tests change directly. They start with the P mode, the distance check
    // off, limits of 500 and 120, and an origin whose latitude and longitude are given to LatLon
    // in radians.
    override val rcFlightMode = MutableStateFlow<RcFlightMode?>(RcFlightMode.P)
    override val isDistanceCheckEnabled = MutableStateFlow<Boolean?>(false)
    override val maxDistance = MutableStateFlow<Int?>(500)
    override val maxAltitude = MutableStateFlow<Int?>(120)
    override val altitudeOriginLocation = MutableStateFlow<LatLon?>(LatLon(Math.toRadians(56.95), Math.toRadians(24.1)))

    // Sources that no test drives each emit one null and complete.
    override val downlinkPresent: Flow<Boolean?> = flowOf(null)
    override val uplinkPresent: Flow<Boolean?> = flowOf(null)
    override val latitude: Flow<Double?> = flowOf(null)
    override val longitude: Flow<Double?> = flowOf(null)
    override val altitudeRaw: Flow<Float?> = flowOf(null)
    override val pitch: Flow<Float?> = flowOf(null)
    override val roll: Flow<Float?> = flowOf(null)
    override val heading: Flow<Float?> = flowOf(null)
    override val course: Flow<Float?> = flowOf(null)
    override val groundSpeed: Flow<Float?> = flowOf(null)
    override val verticalSpeed: Flow<Float?> = flowOf(null)
    override val homeLocation: Flow<LatLon?> = flowOf(null)
    override val isFlying: Flow<Boolean?> = flowOf(null)
    override val isArmed: Flow<Boolean?> = flowOf(null)
    override val autopilotStatus = flowOf(null)
    override val gpsFix = flowOf(null)
    override val nativeFlightMode: Flow<String?> = flowOf(null)
    override val lowBatteryLevelThresholdReached: Flow<Boolean?> = flowOf(null)
    override val criticalBatteryLevelThresholdReached: Flow<Boolean?> = flowOf(null)
    override val lowBatteryLevelThreshold: Flow<Float?> = flowOf(null)
    override val criticalBatteryLevelThreshold: Flow<Float?> = flowOf(null)
    override val landImmediatelyThreshold: Flow<Float?> = flowOf(null)
    override val gpsSatelliteCount: Flow<Int?> = flowOf(null)
    override val autopilotStatusText: Flow<String?> = flowOf(null)
    override val airSpeed: Flow<Double?> = flowOf(null)
    override val rcLostAction: Flow<FailsafeAction?> = flowOf(null)
    override val maxDistanceRange: Flow<IntRange?> = flowOf(null)
    override val maxAltitudeRange: Flow<IntRange?> = flowOf(null)
    override val rthAltitude: Flow<Int?> = flowOf(null)
    override val rthAltitudeRange: Flow<IntRange?> = flowOf(null)
    override val smartRthThreshold: Flow<Float?> = flowOf(null)
    override val isSmartRthEnabled: Flow<Boolean?> = flowOf(null)
    // These two durations are not nullable, so they emit zero instead of null.
    override val flightTime: Flow<Duration> = flowOf(Duration.ZERO)
    override val remainingTime: Flow<Duration> = flowOf(Duration.ZERO)
    override val isSimulatorEnabled: Flow<Boolean?> = flowOf(null)

    // No payload is built from either source, so routes carry none.
    override fun buildPayload(payload: com.dalrevo.facade.route.Payload): Payload? = null
    override fun buildPayload(info: MissionAction.DjiPayloadInfo): Payload? = null
    override suspend fun setRcLostAction(action: FailsafeAction) = Unit
    override suspend fun setMaxDistance(distance: Int) = Unit
    override suspend fun setMaxAltitude(altitude: Int) = Unit
    override suspend fun setSmartRthEnabled(enabled: Boolean) = Unit
    override suspend fun setRTHAltitude(altitude: Int) = Unit
    // The only setter with an effect, so switching the distance check shows up in
    // isDistanceCheckEnabled.
    override suspend fun setIsDistanceCheckEnabled(enabled: Boolean) { isDistanceCheckEnabled.value = enabled }
    override suspend fun setLowBatteryLevelThreshold(threshold: Float) = Unit
    override suspend fun setCriticalBatteryLevelThreshold(threshold: Float) = Unit
    override suspend fun onStartSimulator(location: ucs.vsm.sdk.spatial.Location) = Unit
    override suspend fun onStopSimulator() = Unit

    // Defaults to a receiver flow holding no RTK. Passing a flow lets a test change receivers
    // later, as the satellite test does by setting it to null.
    fun link(receiver: MutableStateFlow<Rtk?> = MutableStateFlow(null)) = initialize(
        object : RtkLink { override val rtk = receiver },
        object : PayloadLink { override val payload = MutableStateFlow<Payload?>(null) }
    )
}
