/*
 * Abstract base for a vehicle's flight-control subsystem that turns autopilot, mission-executor
 * and battery state into telemetry fields, availability flags and the command list exposed through
 * Interactive. Subclasses supply the vehicle-specific flows and setters declared abstract near the
 * end. initialize must run with the RTK and payload links before rtk, payload, satelliteCount or
 * the mapped command index are read. Uploads go through BuilderAdapters into an AircraftMission,
 * then an RC mode check, limit validators and MissionExecutor.upload, with outcomes written to the
 * vehicle log. Collectors on one coroutine scope switch autopilot modes on arming, log RTK status
 * and persist the altitude origin location; close cancels that scope.
 */
package com.dalrevo.facade.vehicle.subsystems

import com.sph.kotlin.logErrors
import com.dalrevo.companion.route.Route
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.commands.commandSwitchDistanceCheck
import com.dalrevo.facade.diagnostics.MissionLogger
import com.dalrevo.facade.route.Altitude
import com.dalrevo.facade.route.FailsafeAction
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.adapter.BuilderAdapters
import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.Autopilot
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facade.vehicle.BatterySet
import com.dalrevo.facade.vehicle.PayloadLink
import com.dalrevo.facade.vehicle.RcFlightMode
import com.dalrevo.facade.vehicle.RtkLink
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionExecutor
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.Payload
import com.dalrevo.facade.vehicle.route.readAltitudeOriginLocation
import com.dalrevo.facade.vehicle.route.writeAltitudeOrigin
import com.dalrevo.facade.vehicle.route.writeAltitudeOriginLocation
import com.dalrevo.facade.vehicle.route.RouteMappingService
import com.dalrevo.facade.vehicle.route.Transformation
import com.dalrevo.facade.vehicle.route.validation.ValidationErrorType
import com.dalrevo.facade.vehicle.route.validation.Validator
import com.dalrevo.persist_state.AircraftState
import com.dalrevo.vsm.telemetry.ChannelFlow
import com.dalrevo.vsm.telemetry.NumericSemantic
import com.dalrevo.vsm.telemetry.TelemetryField
import com.dalrevo.vsm.telemetry.VehicleLog
import com.dalrevo.vsm.telemetry.known.ControlMode
import com.dalrevo.vsm.telemetry.known.FlightMode
import com.dalrevo.vsm.telemetry.known.LatLon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Duration
import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.commands.CommandList
import ucs.vsm.sdk.commands.EnableSimulatorArgs
import ucs.vsm.sdk.commands.ExecutableCommand
import ucs.vsm.sdk.commands.Interactive
import ucs.vsm.sdk.commands.MissionAction
import ucs.vsm.sdk.commands.UploadArgs
import ucs.vsm.sdk.commands.asCommandList
import ucs.vsm.sdk.commands.commandAuto
import ucs.vsm.sdk.commands.commandContinue
import ucs.vsm.sdk.commands.commandEnableSimulator
import ucs.vsm.sdk.commands.commandHold
import ucs.vsm.sdk.commands.commandLand
import ucs.vsm.sdk.commands.commandManual
import ucs.vsm.sdk.commands.commandRth
import ucs.vsm.sdk.commands.commandTakeoff
import ucs.vsm.sdk.commands.commandUpload
import ucs.vsm.sdk.commands.getSource
import ucs.vsm.sdk.model.VehiclePlatform

/**
 * The default scope uses a SupervisorJob, so a failure in one launched collector does not cancel
 * the others; close cancels whichever scope is passed in.
 */
abstract class FlightController(
    private val batteries: BatterySet,
    private val missionExecutor: MissionExecutor,
    private val autopilot: Autopilot,
    private val appSettings: AppSettings,
    private val platform: VehiclePlatform,
    aircraftState: AircraftState,
    private val aircraftMissionBuilder: () -> AircraftMission.Builder,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + logErrors())
) : com.dalrevo.vsm.telemetry.known.subsystems.FlightController(), Interactive, AutoCloseable {

    /**
     * Kept as a property so upload and getAltitudeOriginLocationFromState can reach the persisted
     * state after construction.
     */
    private val aircraftState = aircraftState

    /**
     * Assigned only in initialize; reading rtk before that throws
     * UninitializedPropertyAccessException, so satelliteCount and the RTK-logging collector depend
     * on initialize having run.
     */
    protected lateinit var rtk: Flow<Rtk?>
        private set
    /**
     * Also set only in initialize; vsmUpload waits on it for up to one second and builds without a
     * payload if nothing non-null arrives.
     */
    protected lateinit var payload: Flow<Payload?>
        private set

    /**
     * Both overloads are handed to BuilderAdapters as ::buildPayload in every build path, and each
     * may return null.
     */
    abstract fun buildPayload(payload: com.dalrevo.facade.route.Payload): Payload?
    abstract fun buildPayload(info: MissionAction.DjiPayloadInfo): Payload?

    private lateinit var mappingService: RouteMappingService

    /**
     * The init block combines this field's flow with arming to decide when to switch autopilot
     * modes.
     */
    val isSmartRthEnabledField: TelemetryField.BooleanField =
        booleanField(
            "is_smart_rth_enabled",
            ::isSmartRthEnabled
        )

    /**
     * Telemetry view of isDistanceCheckEnabled; the same flow decides in createValidators whether
     * a route distance validator is added.
     */
    val isDistanceCheckEnabledField: TelemetryField.BooleanField =
        booleanField(
            "is_distance_check_enabled",
            ::isDistanceCheckEnabled
        )

    init {
        // Captured by the collector below to detect the disarmed-to-armed edge; it starts null, so
        // an aircraft already armed at the first emission does not trigger simple mode.
        var previousArmState: Boolean? = null

        coroutineScope.launch {
            combine(
                isArmedField.listen(),
                isSmartRthEnabledField.listen(),
            ) { isArmed, isSmartRthEnabled ->
                when {
                    // Trace: emissions (false, true) then (true, true) leave previousArmState
                    // false with isArmed true, so simple mode is set once at arming; later armed
                    // emissions see previousArmState true and do nothing.
                    previousArmState == false && isArmed == true && isSmartRthEnabled == true -> {
                        autopilot.switchToSimpleMode()
                    }

                    // While disarmed with smart RTH on, every emission of either flow requests
                    // smart mode again; with smart RTH off or null neither branch runs.
                    isArmed == false && isSmartRthEnabled == true -> {
                        autopilot.switchToSmartMode()
                    }
                }
                // Updated on every emission, including ones that match no branch, so the edge test
                // compares against the last seen value.
                previousArmState = isArmed
            }.collect()
        }

        coroutineScope.launch {
            // Reading the abstract altitudeOriginLocation is deferred until awaitInitialized
            // returns; getAltitudeOriginLocationFromState reads the value back under the same key.
            awaitInitialized()
            // Nulls are dropped and repeats suppressed, so the state is written only when a new
            // non-null location appears.
            altitudeOriginLocation
                .filterNotNull()
                .distinctUntilChanged()
                .collect {
                    aircraftState.writeAltitudeOriginLocation("altitude_origin_location", it)
                }
        }
    }

    /**
     * Upload is allowed whenever the autopilot is not Guided; the uploading state only triggers
     * re-evaluation and its value is not used.
     */
    val mayUpload: StateFlow<Boolean> = combine(
        missionExecutor.uploadingState,
        autopilot.state
    ) { _, autopilotState ->
        autopilotState !is AutopilotState.Guided
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    /**
     * Starting a mission needs an Uploaded mission and a non-Guided autopilot; the flag is false
     * until the first combined value arrives.
     */
    val maySwitchToAuto: StateFlow<Boolean> = combine(
        missionExecutor.uploadingState,
        autopilot.state
    ) { uploadingState, autopilotState ->
        uploadingState is MissionUploadingState.Uploaded && autopilotState !is AutopilotState.Guided
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    /**
     * True only while the executor reports Executing, backing the hold command.
     */
    val mayPause: StateFlow<Boolean> = missionExecutor.executionState
        .map { it is MissionExecutionState.Executing }
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)

    /**
     * True only for Paused, the same case in which switchToAuto resumes instead of starting.
     */
    val mayResume: StateFlow<Boolean> = missionExecutor.executionState
        .map { it is MissionExecutionState.Paused }
        .distinctUntilChanged()
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)

    val mayTakeoff: StateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Return home is offered while the autopilot is Guided or Hovering.
     */
    val mayReturnHome: StateFlow<Boolean> = autopilot.state
        .map { it is AutopilotState.Guided || it is AutopilotState.Hovering }
        .stateIn(coroutineScope, SharingStarted.Eagerly, false)

    val mayLand: StateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Manual takeover is offered while the autopilot is Guided or a mission is executing;
     * switchToManual then picks between cancel and hold.
     */
    val maySwitchToManual: StateFlow<Boolean> = combine(
        autopilot.state,
        missionExecutor.executionState
    ) { autopilotState, executionState ->
        autopilotState is AutopilotState.Guided || executionState is MissionExecutionState.Executing
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)

    /**
     * Built during construction from the availability flows declared above; moving this
     * declaration above them would read those flows before they are assigned.
     */
    final override val commands: CommandList<ExecutableCommand> = buildCommandsList()

    /**
     * Binds the links, resolves the mapping service from Koin and starts RTK logging; it must run
     * before rtk, payload, satelliteCount or the mapped command index are used.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal fun initialize(rtkLink: RtkLink, payloadLink: PayloadLink) {
        rtk = rtkLink.rtk
        payload = payloadLink.payload
        mappingService = KoinJavaComponent.get(RouteMappingService::class.java)

        coroutineScope.launch {
            var previousArmState: Boolean? = null
            // The arm flow is primed with null so combine can emit once RTK state arrives;
            // filterNotNull means nothing is logged while no RTK state exists, and the log fires
            // on each transition into armed.
            combine(
                isArmedField.listen().onStart { emit(null) },
                rtk.flatMapLatest { rtk -> rtk?.state ?: flowOf(null) }.filterNotNull(),
            ) { isArmed, rtkStatus ->
                if (previousArmState != true && isArmed == true) {
                    logger.info("RTK status on arming: {}", rtkStatus)
                }
                previousArmState = isArmed
            }.collect()
        }
    }

    /**
     * The lambdas defer reading batteries until the field asks for its flow.
     */
    val remainingPowerLevelField = remainingPowerLevelField { batteries.remainingPowerLevel }
    val mainVoltageField = mainVoltageField { batteries.mainVoltage }
    val currentField = currentField { batteries.current }

    /**
     * Low and critical threshold flags and values all come from abstract flows the subclass
     * provides.
     */
    val lowBatteryLevelThresholdReachedField =
        booleanField(
            "low_battery_threshold_reached",
            ::lowBatteryLevelThresholdReached,
        )

    val criticalBatteryLevelThresholdReachedField =
        booleanField(
            "critical_battery_threshold_reached",
            ::criticalBatteryLevelThresholdReached,
        )

    val lowBatteryLevelThresholdField =
        lowBatteryLevelThresholdField(::lowBatteryLevelThreshold)

    val criticalBatteryLevelThresholdField =
        criticalBatteryLevelThresholdField(::criticalBatteryLevelThreshold)

    val isSimulatorEnabledField =
        isSimulatorField(::isSimulatorEnabled)

    val airSpeedField = airSpeedField(::airSpeed)

    // Maps the executing native command back to the route waypoint index.
    val currentCommandIndex: Flow<Int?> = combine(
        missionExecutor.executionState,
        missionExecutor.uploadingState
    ) { executionState, uploadingState ->
        if (uploadingState !is MissionUploadingState.Uploaded) {
            // Any upload state other than Uploaded yields null, whatever the execution state.
            null
        } else {
            // Only index transformations recorded on the uploaded mission are applied, in their
            // stored order, each receiving the previous one's output.
            val wpIndexTransformations = uploadingState.mission.transformations
                .filterIsInstance<Transformation.WpIndexTransformation>()
            when (executionState) {
                is MissionExecutionState.Executing.WaypointMission -> {
                    // mappingService is lateinit, so this branch requires initialize to have run;
                    // other execution states never touch it.
                    val routeMap = mappingService.getMap(executionState.missionId)
                    if (routeMap != null) {
                        // With a route map the native command index is first mapped to its parent
                        // waypoint; if that gives null the loop leaves it null and the result is
                        // null.
                        var index: Int? = routeMap.indexMap.getParentWaypointIndex(executionState.currentCommandIndex)
                        for (transformation in wpIndexTransformations) {
                            index = index?.let { transformation.transform(it) }
                        }
                        index
                    } else if (wpIndexTransformations.isEmpty()) {
                        // No map and no transformations: the native index is reported unchanged,
                        // so native command 4 is reported as 4.
                        executionState.currentCommandIndex
                    } else {
                        // No map but transformations present: they are applied to the raw native
                        // index instead of a parent waypoint index.
                        var index: Int? = executionState.currentCommandIndex
                        for (transformation in wpIndexTransformations) {
                            index = index?.let { transformation.transform(it) }
                        }
                        index
                    }
                }

                is MissionExecutionState.Executing.Resuming,
                MissionExecutionState.Executing.UnknownMission,
                MissionExecutionState.NotExecuting,
                is MissionExecutionState.Paused,
                MissionExecutionState.Unknown -> null
            }
        }
    }

    val currentCommandField = currentCommandField { currentCommandIndex }

    /**
     * The mission id is reported only while a waypoint mission executes; every other state,
     * including Paused, reports null.
     */
    val currentMissionIdField = currentMissionIdField {
        missionExecutor.executionState.map { (it as? MissionExecutionState.Executing.WaypointMission)?.missionId }
    }

    val nativeFlightModeField = nativeFlightModeField(::nativeFlightMode)
    /**
     * The lambda defers reading rcLatitude, declared on the next line, until the field invokes it;
     * rcLongitude follows the same pattern.
     */
    val rcLatitudeField = rcLatitudeField { rcLatitude }
    val rcLatitude = ChannelFlow<Double?>()
    val rcLongitudeField = rcLongitudeField { rcLongitude }
    val rcLongitude = ChannelFlow<Double?>()
    val autopilotStatusTextField = autopilotStatusTextField(::autopilotStatusText)

    /**
     * Unlike currentCommandIndex, this reports the raw native command index with no route map or
     * transformation, and only while an uploaded waypoint mission executes.
     */
    val wpIndex: Flow<Int?> = combine(
        missionExecutor.uploadingState,
        missionExecutor.executionState
    ) { uploadingState, executionState ->
        if (uploadingState is MissionUploadingState.Uploaded &&
            executionState is MissionExecutionState.Executing.WaypointMission
        ) {
            executionState.currentCommandIndex
        } else {
            null
        }
    }

    /**
     * The getter builds a new flow on each access and reads lateinit rtk. RTK count wins when
     * present: GPS 12 with RTK null gives 12, GPS 12 with RTK 20 gives 20.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    final override val satelliteCount: Flow<Int?>
        get() = combine(
            gpsSatelliteCount,
            rtk.flatMapLatest { it?.satelliteCount ?: flowOf(null) },
        ) { gpsSatelliteCount, rtkSatelliteCount ->
            rtkSatelliteCount ?: gpsSatelliteCount
        }.onEach { logger.trace("Satellite count: {}", it) }

    /**
     * Logs a warning on each transition into disabled avoidance; if either flow is null it warns
     * once about the missing information and starts nothing.
     */
    internal fun listenHorizontalObstacleAvoidanceOff(
        isObstacleAvoidanceEnabled: Flow<Boolean>?,
        obstacleAvoidanceType: Flow<ObstacleAvoidance.AvoidanceType>?
    ) {
        if (isObstacleAvoidanceEnabled == null || obstacleAvoidanceType == null) {
            logger.warn(
                "No information about obstacle avoidance: {}",
                "obstacleAvoidanceType: $obstacleAvoidanceType, isObstacleAvoidanceEnabled: $isObstacleAvoidanceEnabled"
            )
            return
        }
        // Starts null so the first disabled state logs; further disabled emissions, including ones
        // caused only by a type change, stay silent until avoidance is re-enabled.
        var wasOff: Boolean? = null
        coroutineScope.launch {
            combine(
                obstacleAvoidanceType,
                isObstacleAvoidanceEnabled
            ) { avoidanceType, isEnabled ->
                val isOff = !isEnabled
                if (isOff && wasOff != true) {
                    logger.warn("Horizontal obstacle avoidance is off: {}", avoidanceType)
                }
                wasOff = isOff
            }.collect()
        }
    }

    /**
     * Handler of the upload command: converts SDK UploadArgs into an AircraftMission, runs the
     * shared private upload and returns the SDK result or throws with a message.
     */
    private suspend fun vsmUpload(
        args : UploadArgs
    ): ucs.vsm.sdk.commands.UploadResult {
        // Waits at most one second for a non-null payload; on timeout the builder receives null.
        val payload = withTimeoutOrNull(1.seconds) {
            this@FlightController.payload.filterNotNull().first()
        }
        // TTF routes get a fresh default AircraftMission.Builder instead of the injected factory,
        // the same choice made in upload and validate.
        val builder = BuilderAdapters.toBuilder(
            args,
            payload,
            if (BuilderAdapters.isTTFRoute(args)) ({ AircraftMission.Builder() }) else aircraftMissionBuilder,
            ::buildPayload
        )

        val altitudeOrigin = args.altitudeOrigin
        val mission = builder.build<AircraftMission>()
        when (val result = upload(mission, altitudeOrigin)) {
            is UploadResult.Error -> {
                // Only the first validation error's message is raised, as an
                // IllegalStateException.
                error(result.validationErrorTypes.first().message)
            }

            is UploadResult.Success -> {
                val actionsMap = result.result.actionsMap
                // Renders the map as bracketed key=value pairs each followed by a space: {1=a,
                // 2=b} gives "[1=a 2=b ]", and a null map gives "[]".
                val actionsMapStr = buildString {
                    append("[")
                    actionsMap?.forEach { (k, v) ->
                        append("$k=$v ")
                    }
                    append("]")
                }
                logger.debug("Action map: {}", actionsMapStr)
                return result.result
            }
        }
    }

    /**
     * Rejects routes for another platform, derives the absolute altitude origin from terrain,
     * shifts the safe altitude by it and hands the built mission to the private upload.
     */
    suspend fun upload(
        route: Route,
        terrain: Terrain,
        altitudeOriginCorrection: Double
    ): UploadResult {
        if (route.vehiclePlatform != platform) {
            error("The route '${route.name}' is prepared for the '${route.vehiclePlatform.name}', and can’t be uploaded to the '${platform.name}'.")
        }

        // Example: ground elevation 120.0 at the origin location and a correction of 1.5 give an
        // altitude origin of 121.5.
        val altitudeOrigin = run {
            val location = resolveAltitudeOriginLocation()
            // A null elevation aborts with an IllegalStateException before any mission is built.
            val ground = terrain.getGroundElevation(location) ?: run {
                error("Please move the drone closer to the route.")
            }
            altitudeOriginCorrection + ground
        }

        // Safe altitude becomes absolute: 30.0 with origin 121.5 gives 151.5; a null safe altitude
        // counts as 0.0, giving 121.5.
        val builtRoute = route.copy(safeAltitude = (route.safeAltitude ?: 0.0) + altitudeOrigin)

        val mission = BuilderAdapters.toBuilder(
            builtRoute,
            altitudeOrigin,
            if (builtRoute.isTTF) ({ AircraftMission.Builder() }) else aircraftMissionBuilder,
            ::buildPayload
        ).build<AircraftMission>()

        return upload(mission, altitudeOrigin)
    }

    /**
     * Used by upload, createValidators and the private upload; waits at most one second for a
     * non-null location, otherwise throws IllegalStateException with the landing hint.
     */
    private suspend fun resolveAltitudeOriginLocation(): LatLon {
        val location = withTimeoutOrNull(1.seconds) {
            altitudeOriginLocation.filterNotNull().first()
        }
        return checkNotNull(location) {
            "Unknown altitude origin location. Land the drone and retry."
        }
    }

    /**
     * A MissionLogger failure is logged and replaced by an empty suffix, so it does not stop the
     * upload.
     */
    private fun logMission(
        mission: AircraftMission,
        altitudeOrigin: Double
    ) {
        val message = runCatching {
            "See dump at '${MissionLogger.log(mission)}'."
        }.onFailure {
            logger.error("Failed to log the route.", it)
        }.getOrDefault("")
        // The SLF4J fluent API attaches the altitude origin as a key-value pair on the info line.
        logger.atInfo()
            .addKeyValue("altitude-origin", altitudeOrigin)
            .log("The native route has been successfully built. $message")
    }

    /**
     * Builds the route with altitude origin 0.0 and runs only the given validators; nothing is
     * uploaded, and neither the RC mode check nor vehicle-log writes happen.
     */
    suspend fun validate(route: Route, validators: List<Validator>): List<ValidationErrorType> {
        val mission = BuilderAdapters
            .toBuilder(
                route,
                0.0,
                if (route.isTTF) ({ AircraftMission.Builder() }) else aircraftMissionBuilder,
                ::buildPayload
            )
            .build<AircraftMission>()

        return missionExecutor.validate(mission, validators)
    }

    /**
     * Common path for both upload entries: logs the mission, checks RC mode, builds limit
     * validators, validates, uploads and persists the altitude origin; it returns Success or
     * throws.
     */
    private suspend fun upload(
        mission: AircraftMission,
        altitudeOrigin: Double
    ): UploadResult {
        logMission(mission, altitudeOrigin)

        // A timeout leaves rcFlightMode null, which fails the check the same way a mode other than
        // P (the N/P switch position) does. This check runs outside the try below, so its failure
        // is not written to the vehicle log.
        val rcFlightMode = withTimeoutOrNull(1.seconds) {
            rcFlightMode.first()
        }
        check(rcFlightMode == RcFlightMode.P) {
            Phrase.ChangeRcFlightModeToNP.getLocalized()
        }

        // Built before the try, so a missing max distance, max altitude or origin location throws
        // without a vehicle-log entry.
        val validators = createValidators(altitudeOrigin)

        return try {
            run {
                val errors = missionExecutor.validate(mission, validators)
                // Validation errors become an exception carrying the first message, so the catch
                // below logs them as an upload failure.
                if (errors.isNotEmpty()) {
                    error(errors.first().message)
                }
            }

            // Resolved again here, so a location that stopped arriving since createValidators
            // makes the upload fail at this point.
            val altitudeOriginLocation = resolveAltitudeOriginLocation()

            run {
                // The origin combines the radian coordinates with the absolute altitude origin in
                // WGS84, matching the location given to the validators.
                val location = Location.fromRadians(
                    altitudeOriginLocation.latitude, altitudeOriginLocation.longitude,
                    Altitude(altitudeOrigin, ReferenceSystem.WGS84)
                )

                missionExecutor.upload(mission, location)

            }.let {
                // Executor status text is preferred; a null status falls back to the generic
                // route-uploaded phrase.
                vehicleLog.i(it.status ?: Phrase.RouteUploaded.getLocalized(), VehicleLog.Source.Vsm, false)
                // Persisting runs on the IO dispatcher only after a successful upload, so a failed
                // upload keeps the previously stored origin.
                withContext(Dispatchers.IO) {
                    aircraftState.writeAltitudeOrigin(altitudeOrigin)
                }
                UploadResult.Success(it)
            }
        } catch (e: Throwable) {
            // A null message falls back to the exception's toString; only a blank message uses the
            // phrase without a reason.
            val message = e.message ?: e.toString()
            vehicleLog.e(
                if (message.isBlank()) {
                    Phrase.RouteUploadFailedWithoutReason.getLocalized()
                } else {
                    Phrase.RouteUploadFailed.getLocalized(message)
                },
                VehicleLog.Source.Vsm,
                false
            )
            // Rethrown so the command caller and vsmUpload see the failure after it is logged.
            throw e
        }
    }

    /**
     * A route distance validator is added only when the distance check reads true within one
     * second, so a timeout counts as disabled; the height validator is added whenever max altitude
     * arrives.
     */
    private suspend fun createValidators(altitudeOrigin: Double): List<Validator> {
        val validators = mutableListOf<Validator>()

        val isDistanceCheckEnabled = withTimeoutOrNull(1.seconds) {
            isDistanceCheckEnabled.filterNotNull().first()
        }

        val altitudeOriginLatLon = resolveAltitudeOriginLocation()
        val location = Location.fromRadians(
            altitudeOriginLatLon.latitude,
            altitudeOriginLatLon.longitude,
            Altitude(altitudeOrigin, ReferenceSystem.WGS84)
        )

        if (isDistanceCheckEnabled == true) {
            // Max distance and max altitude each get two seconds; a missing value throws
            // IllegalStateException and stops the upload.
            val maxDistance = withTimeoutOrNull(2.seconds) {
                maxDistance.filterNotNull().first()
            }
            checkNotNull(maxDistance) { "Max distance is not set." }

            validators += Validator.createRouteDistance(maxDistance, location)
        }

        val maxHeight = withTimeoutOrNull(2.seconds) {
            maxAltitude.filterNotNull().first()
        }
        checkNotNull(maxHeight) { "Max altitude is not set." }
        validators += Validator.createRouteHeight(maxHeight, location)

        return validators
    }

    /**
     * A paused mission is resumed through resume, which logs success and failure; otherwise the
     * mission is started and only a failure is logged, under the exception's own source.
     */
    suspend fun switchToAuto() {
        if (missionExecutor.executionState.value is MissionExecutionState.Paused) {
            resume()
        } else {
            try {
                missionExecutor.start()
            } catch (ex: Throwable) {
                val errorMessage = ex.message ?: Phrase.UnknownError.getLocalized()
                vehicleLog.e(Phrase.RouteStartFailed.getLocalized(errorMessage), ex.getSource(), false)
                throw ex
            }
        }
    }

    /**
     * Pause, resume, takeoff, return home, land and cancel all go through executeSuspend for the
     * same log-then-rethrow handling.
     */
    suspend fun pause() {
        executeSuspend(
            command = {
                missionExecutor.pause()
            },
            successMsg = Phrase.RoutePaused, failMsg = Phrase.RoutePauseFailed
        )
    }

    suspend fun resume() {
        executeSuspend(
            command = {
                missionExecutor.resume()
            },
            successMsg = Phrase.RouteResumed, failMsg = Phrase.RouteResumeFailed
        )
    }

    suspend fun takeoff() {
        executeSuspend(
            command = {
                autopilot.takeoff()
            },
            successMsg = Phrase.TakeoffInProgress, failMsg = Phrase.TakeoffFailed
        )
    }

    suspend fun returnHome() {
        executeSuspend(
            command = {
                autopilot.returnHome()
            },
            successMsg = Phrase.RthInProgress, failMsg = Phrase.RthFailed
        )
    }

    suspend fun land() {
        executeSuspend(
            command = {
                autopilot.land()
            },
            successMsg = Phrase.LandInProgress, failMsg = Phrase.LandFailed
        )
    }

    /**
     * Converts the command's coordinates with fromRadians and calls onStartSimulator directly,
     * without the debug line startSimulator writes.
     */
    suspend fun startSimulatorCmd(args: EnableSimulatorArgs) {
        executeSuspend(
            command = {
                onStartSimulator(ucs.vsm.sdk.spatial.Location.fromRadians(args.latitude, args.longitude))
            },
            successMsg = Phrase.SimulatorEnabled, failMsg = Phrase.SimulatorEnablingFailed
        )
    }

    /**
     * Clears the uploaded mission in the executor, logging cancel success or failure.
     */
    suspend fun cancelUploadedMission() {
        executeSuspend(
            command = {
                missionExecutor.clear()
            },
            successMsg = Phrase.RouteCanceled, failMsg = Phrase.RouteCancelFailed
        )
    }

    /**
     * On failure logs failMsg with the exception message, or the unknown-error phrase when it has
     * none, under the exception's source, then rethrows; the success phrase is logged only after a
     * normal return.
     */
    private suspend fun <R> executeSuspend(
        command: suspend () -> R,
        successMsg: Phrase,
        failMsg: Phrase
    ): R {
        val result = try {
            command()
        } catch (ex: Throwable) {
            val errorMessage = ex.message ?: Phrase.UnknownError.getLocalized()
            vehicleLog.e(failMsg.getLocalized(errorMessage), ex.getSource(), false)
            throw ex
        }
        vehicleLog.i(successMsg.getLocalized(), VehicleLog.Source.Vsm, false)
        return result
    }

    /**
     * Reads the autopilot state once: Guided or controllable Hovering cancels the mission
     * executor; any other state, including uncontrollable Hovering, asks the autopilot to hold.
     */
    suspend fun switchToManual() {
        executeSuspend(
            command = {
                val state = autopilot.state.value
                if (state is AutopilotState.Guided ||
                    (state is AutopilotState.Hovering && state.controllable)
                ) {
                    missionExecutor.cancel()
                } else {
                    autopilot.hold()
                }
            },
            successMsg = Phrase.SwitchedToManual,
            failMsg = Phrase.SwitchToManualFailed
        )
    }

    /**
     * Each command is paired with its availability flow and handler; the distance-check toggle has
     * no flow, and the simulator command is included only when settings allow it at construction
     * time.
     */
    private fun buildCommandsList(): CommandList<ExecutableCommand> {
        return buildList<ExecutableCommand> {
            add(commandUpload(mayUpload, ::vsmUpload))
            add(commandAuto(maySwitchToAuto, ::switchToAuto))
            add(commandHold(mayPause, ::pause))
            add(commandContinue(mayResume, ::resume))
            add(commandManual(maySwitchToManual, ::switchToManual))
            add(commandRth(mayReturnHome, ::returnHome))
            add(commandLand(mayLand, ::land))
            add(commandTakeoff(mayTakeoff, ::takeoff))
            add(commandSwitchDistanceCheck(::switchDistanceCheck))
            if (appSettings.allowToManageSimulatorFromUgcs) {
                add(commandEnableSimulator(handler = ::startSimulatorCmd))
            }
        }.asCommandList()
    }

    /**
     * Lets subclasses expose RC link quality under the shared field id with the RcLinkQuality
     * semantic.
     */
    protected fun rcLinkQualityField(dataFlowGetter: () -> Flow<Float?>): TelemetryField.FloatField =
        floatField(
            RC_LINK_QUALITY_FIELD_ID,
            NumericSemantic.RcLinkQuality,
            dataFlowGetter
        )

    /**
     * Several of these are awaited with timeouts during upload, so a flow that never emits
     * non-null makes the RC mode, distance or altitude step fail, or skips the distance check.
     */
    protected abstract val nativeFlightMode: Flow<String?>
    protected abstract val lowBatteryLevelThresholdReached: Flow<Boolean?>
    protected abstract val criticalBatteryLevelThresholdReached: Flow<Boolean?>
    protected abstract val lowBatteryLevelThreshold: Flow<Float?>
    protected abstract val criticalBatteryLevelThreshold: Flow<Float?>
    abstract val landImmediatelyThreshold: Flow<Float?>
    protected abstract val gpsSatelliteCount: Flow<Int?>
    protected abstract val autopilotStatusText: Flow<String?>
    protected abstract val airSpeed: Flow<Double?>
    abstract val rcFlightMode: Flow<RcFlightMode?>
    abstract val rcLostAction: Flow<FailsafeAction?>
    abstract val maxDistance: Flow<Int?>
    abstract val maxAltitude: Flow<Int?>
    abstract val maxDistanceRange: Flow<IntRange?>
    abstract val maxAltitudeRange: Flow<IntRange?>
    abstract val rthAltitude: Flow<Int?>
    abstract val rthAltitudeRange: Flow<IntRange?>
    abstract val smartRthThreshold: Flow<Float?>
    abstract val isDistanceCheckEnabled: Flow<Boolean?>
    protected abstract val isSmartRthEnabled: Flow<Boolean?>
    abstract val flightTime: Flow<Duration>
    abstract val remainingTime: Flow<Duration>
    protected abstract val isSimulatorEnabled: Flow<Boolean?>
    abstract val altitudeOriginLocation: Flow<LatLon?>

    /**
     * Setters the subclass implements for the vehicle; switchDistanceCheck calls
     * setIsDistanceCheckEnabled.
     */
    abstract suspend fun setRcLostAction(action: FailsafeAction)
    abstract suspend fun setMaxDistance(distance: Int)
    abstract suspend fun setMaxAltitude(altitude: Int)
    abstract suspend fun setSmartRthEnabled(enabled: Boolean)
    abstract suspend fun setRTHAltitude(altitude: Int)
    abstract suspend fun setIsDistanceCheckEnabled(enabled: Boolean)
    abstract suspend fun setLowBatteryLevelThreshold(threshold: Float)
    abstract suspend fun setCriticalBatteryLevelThreshold(threshold: Float)
    abstract suspend fun onStartSimulator(location: ucs.vsm.sdk.spatial.Location)

    suspend fun startSimulator(location: ucs.vsm.sdk.spatial.Location) {
        logger.debug("Enabling simulator mode ('{}')", location)
        onStartSimulator(location)
    }

    abstract suspend fun onStopSimulator()

    suspend fun disableSimulator() {
        logger.debug("Disabling simulator mode")
        onStopSimulator()
    }

    /**
     * Toggles from the first emitted value: true disables, false or null enables; first suspends
     * until the flow emits.
     */
    suspend fun switchDistanceCheck() {
        val isDistanceCheckEnabledValue = isDistanceCheckEnabled.first() != true
        setIsDistanceCheckEnabled(isDistanceCheckEnabledValue)
    }

    /**
     * Each access maps autopilot state to a new flow: Guided reports Auto here and Waypoints in
     * flightMode, any other state Manual and Hold.
     */
    final override val controlMode: Flow<ControlMode>
        get() = autopilot.state.map {
            if (it is AutopilotState.Guided) ControlMode.Auto else ControlMode.Manual
        }

    final override val flightMode: Flow<FlightMode>
        get() = autopilot.state.map {
            if (it is AutopilotState.Guided) FlightMode.Waypoints else FlightMode.Hold
        }

    /**
     * Reads, on the IO dispatcher, what the init collector persisted under the same key; the
     * altitude is fixed at 0.0 WGS84 and a missing entry yields null.
     */
    protected suspend fun getAltitudeOriginLocationFromState(): ucs.vsm.sdk.spatial.Location? =
        withContext(Dispatchers.IO) {
            aircraftState.readAltitudeOriginLocation("altitude_origin_location")
        }?.let { altitudeOriginLocation ->
            ucs.vsm.sdk.spatial.Location.fromRadians(
                altitudeOriginLocation.latitude,
                altitudeOriginLocation.longitude,
                ucs.vsm.sdk.spatial.Altitude(0.0, ucs.vsm.sdk.spatial.ReferenceSystem.WGS84)
            )
        }

    /**
     * Supplies ground elevation for the public upload; a null result aborts that upload.
     */
    interface Terrain {
        fun getGroundElevation(at: LatLon): Double?
    }

    /**
     * Stops every collector this class launched and the availability flows shared into this scope.
     */
    final override fun close() {
        coroutineScope.cancel()
    }

    /**
     * Success carries the SDK upload result; Error carries validation error types, of which
     * vsmUpload reports the first.
     */
    sealed class UploadResult {
        class Success(val result: ucs.vsm.sdk.commands.UploadResult) : UploadResult()
        class Error(val validationErrorTypes: List<ValidationErrorType>) : UploadResult()
    }

    companion object {
        /**
         * Shared with subclasses as a protected companion member.
         */
        @JvmStatic
        protected val logger: Logger = LoggerFactory.getLogger(FlightController::class.java)

        const val RC_LINK_QUALITY_FIELD_ID = "rc_link_quality"
        const val UPLINK_LEVEL_FIELD_ID = "uplink_level"
    }
}
