/*
 * Exposes the DJI flight controller through the FlightController facade, mostly as Flows built
 * from SDK key flows and converted to facade units: degrees become radians, percentages become
 * fractions and NED velocity becomes speed and course. Setters write converted values back through
 * setValue. The two battery threshold setters turn DJI range errors into IllegalArgumentException.
 * The altitude origin combines the aircraft position with the motor state and uses persisted state
 * while the motors run. Simulator start and stop go through a Koin-injected simulator manager,
 * with callbacks adapted to suspension, and starting restarts a simulator that is already running.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.companion.facade.dji.modern.vehicle.DjiPayload
import com.dalrevo.companion.facade.dji.modern.vehicle.flow
import com.dalrevo.companion.facade.dji.modern.vehicle.setValue
import com.dalrevo.facade.route.FailsafeAction
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.vehicle.Autopilot
import com.dalrevo.facade.vehicle.BatterySet
import com.dalrevo.facade.vehicle.RcFlightMode
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.MissionExecutor
import com.dalrevo.facade.vehicle.route.Payload
import com.dalrevo.facade.vehicle.subsystems.FlightController
import com.dalrevo.facade.vehicle.utils.OriginLocation
import com.dalrevo.facade.vehicle.utils.originLocationResolver
import com.dalrevo.facades.dji.msdk5.DJIError
import com.dalrevo.facades.dji.msdk5.DjiToFutureAdapter
import com.dalrevo.facades.dji.msdk5.ErrorCodes
import com.dalrevo.persist_state.AircraftState
import com.dalrevo.vsm.telemetry.known.AutopilotStatus
import com.dalrevo.vsm.telemetry.known.GpsFixType
import com.dalrevo.vsm.telemetry.known.LatLon

import dji.sdk.keyvalue.key.AirLinkKey
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.flightcontroller.FailsafeAction as DronFailsafeAction
import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel
import dji.sdk.keyvalue.value.flightcontroller.LowBatteryRTHInfo
import dji.sdk.keyvalue.value.flightcontroller.RemoteControllerFlightMode
import dji.v5.manager.aircraft.simulator.InitializationSettings
import dji.v5.manager.interfaces.ISimulatorManager

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import ucs.vsm.sdk.commands.Interactive
import ucs.vsm.sdk.commands.MissionAction
import ucs.vsm.sdk.model.VehiclePlatform
import ucs.vsm.sdk.spatial.Altitude
import ucs.vsm.sdk.spatial.Location
import ucs.vsm.sdk.spatial.ReferenceSystem

/**
 * Adds only DJI key bindings and conversions; every constructor argument is passed unchanged to
 * FlightController.
 */
class DjiFlightController(
    batteries: BatterySet,
    missionExecutor: MissionExecutor,
    autopilot: Autopilot,
    appSettings: AppSettings,
    ucsPlatform: VehiclePlatform,
    aircraftState: AircraftState,
    missionBuilderFactory: () -> AircraftMission.Builder
) : FlightController(batteries, missionExecutor, autopilot, appSettings, ucsPlatform, aircraftState, missionBuilderFactory), Interactive {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DjiFlightController::class.java)

        /**
         * Tolerance for takeoff altitude changes: 100.00 followed by 100.05 counts as unchanged,
         * while 100.00 followed by 100.15 counts as a change.
         */
        private const val ALTITUDE_DIFF_DELTA = 0.1
    }

    // DJI reports percentages, telemetry uses fractions
    @Suppress("UNCHECKED_CAST")
    internal val rcLinkQuality = AirLinkKey.KeySignalQuality.flow()
        .map { it / 100f }

    val rcLinkQualityField = rcLinkQualityField { rcLinkQuality }

    /**
     * Reads the same connection key as uplinkPresent, so both flows always carry the same value.
     */
    @Suppress("UNCHECKED_CAST")
    override val downlinkPresent = RemoteControllerKey.KeyConnection.flow()

    @Suppress("UNCHECKED_CAST")
    override val uplinkPresent = RemoteControllerKey.KeyConnection.flow()

    /**
     * Degrees are converted to radians here, as they are for longitude and homeLocation, because
     * the rest of this class treats locations as radians.
     */
    @Suppress("UNCHECKED_CAST")
    override val latitude = FlightControllerKey.KeyAircraftLocation3D.flow()
        .map { Math.toRadians(it.latitude) }

    @Suppress("UNCHECKED_CAST")
    override val longitude = FlightControllerKey.KeyAircraftLocation3D.flow()
        .map { Math.toRadians(it.longitude) }

    /**
     * Passed on unconverted; altitudeAmslField adds the takeoff altitude to this same value to get
     * altitude above sea level.
     */
    @Suppress("UNCHECKED_CAST")
    override val altitudeRaw: Flow<Float> = FlightControllerKey.KeyAircraftLocation3D.flow()
        .map { it.altitude.toFloat() }

    @Suppress("UNCHECKED_CAST")
    override val pitch: Flow<Float> = FlightControllerKey.KeyAircraftAttitude.flow()
        .map { it.pitch.toFloat() }

    @Suppress("UNCHECKED_CAST")
    override val roll: Flow<Float> = FlightControllerKey.KeyAircraftAttitude.flow()
        .map { it.roll.toFloat() }

    /**
     * A null key value maps to false, so an unknown simulator state reads as disabled.
     */
    @Suppress("UNCHECKED_CAST")
    override val isSimulatorEnabled = FlightControllerKey.KeyIsSimulatorStarted.flow()
        .map { it == true }

    @Suppress("UNCHECKED_CAST")
    override val isFlying = FlightControllerKey.KeyIsFlying.flow()

    @Suppress("UNCHECKED_CAST")
    override val isArmed = FlightControllerKey.KeyAreMotorsOn.flow()

    /**
     * Null is treated as not flying, giving STANDBY, and autopilotStatusText shows "Landed" in the
     * same case.
     */
    @Suppress("UNCHECKED_CAST")
    override val autopilotStatus: Flow<AutopilotStatus> = FlightControllerKey.KeyIsFlying.flow()
        .map { if (it == true) AutopilotStatus.ACTIVE else AutopilotStatus.STANDBY }

    @Suppress("UNCHECKED_CAST")
    override val autopilotStatusText: Flow<String> = FlightControllerKey.KeyIsFlying.flow()
        .map { if (it == true) "Flying" else "Landed" }

    // Velocity is reported in the NED frame: x north, y east, z down
    @Suppress("UNCHECKED_CAST")
    override val course: Flow<Float> = FlightControllerKey.KeyAircraftVelocity.flow()
        .map { atan2(it.y, it.x).toFloat() }

    /**
     * z points down, so it is negated: z = 2 gives -2, a descent. For comparison, course above is
     * atan2(east, north) in radians, so x = 0, y = 1 gives π/2.
     */
    @Suppress("UNCHECKED_CAST")
    override val verticalSpeed: Flow<Float> = FlightControllerKey.KeyAircraftVelocity.flow()
        .map { (-it.z).toFloat() }

    /**
     * Horizontal speed only: x = 3 north and y = 4 east give 5, and vertical motion is ignored.
     */
    @Suppress("UNCHECKED_CAST")
    override val groundSpeed: Flow<Float> = FlightControllerKey.KeyAircraftVelocity.flow()
        .map { hypot(it.x, it.y).toFloat() }

    @Suppress("UNCHECKED_CAST")
    override val homeLocation: Flow<LatLon> = FlightControllerKey.KeyHomeLocation.flow()
        .map { LatLon(Math.toRadians(it.latitude), Math.toRadians(it.longitude)) }

    @Suppress("UNCHECKED_CAST")
    override val gpsSatelliteCount = FlightControllerKey.KeyGPSSatelliteCount.flow()

    /**
     * Yaw is passed on as reported, with no radian conversion, just like pitch and roll.
     */
    @Suppress("UNCHECKED_CAST")
    override val heading: Flow<Float> = FlightControllerKey.KeyAircraftAttitude.flow()
        .map { it.yaw.toFloat() }

    @Suppress("UNCHECKED_CAST")
    override val airSpeed = FlightControllerKey.KeyWindSpeed.flow()
        .map { it.toDouble() }

    /**
     * Uses the DJI enum constant name as the mode text.
     */
    @Suppress("UNCHECKED_CAST")
    override val nativeFlightMode = FlightControllerKey.KeyFlightMode.flow()
        .map { it.name }

    /**
     * Whole seconds from the key become a Duration.
     */
    @Suppress("UNCHECKED_CAST")
    override val flightTime = FlightControllerKey.KeyFlightTimeInSeconds.flow()
        .map { it.seconds }

    /**
     * The filter compares each value with the last one it let through, so slow drift of 0.05 per
     * update is held back until it adds up to more than 0.1. A non-null takeoff altitude gives
     * FIX_3D and null gives NONE.
     */
    val altitudeOriginQualityField = altitudeOriginQualityField {
        FlightControllerKey.KeyTakeoffLocationAltitude.flow()
            .distinctUntilChanged { previous, newValue -> !areAltitudesDifferent(previous, newValue) }
            .map { if (it != null) GpsFixType.FIX_3D else GpsFixType.NONE }
    }

    /**
     * Each time either the position or the motor state emits, a new OriginLocation is built and
     * handed to originLocationResolver.
     */
    @Suppress("UNCHECKED_CAST")
    override val altitudeOriginLocation: Flow<LatLon> = originLocationResolver(
        combine(
            FlightControllerKey.KeyAircraftLocation3D.flow(),
            FlightControllerKey.KeyAreMotorsOn.flow()
        ) { drone, motorsOn ->
            // While the motors are on the origin is taken from the persisted state
            if (motorsOn == true) {
                // The live position is ignored here so that the origin stays fixed once the motors
                // are on; the second argument is always false in this branch.
                OriginLocation(getAltitudeOriginLocationFromState(), false)
            } else {
                // With the motors off or their state unknown, the current position becomes the
                // candidate origin, and the raw motor flag, which can be false or null, is passed
                // along.
                OriginLocation(
                    drone?.let {
                        // A null position gives a null origin location; otherwise latitude and
                        // longitude are taken in degrees and the altitude is tagged as WGS84.
                        Location.fromDegrees(it.latitude, it.longitude, Altitude(it.altitude, ReferenceSystem.WGS84))
                    },
                    motorsOn
                )
            }
        }
    )

    /**
     * combine emits only after both keys have produced a value; after that, a takeoff altitude of
     * 120.0 plus a location altitude of 35.5 gives 155.5.
     */
    val altitudeAmslField = altitudeAmslField {
        combine(
            FlightControllerKey.KeyAircraftLocation3D.flow(),
            FlightControllerKey.KeyTakeoffLocationAltitude.flow()
        ) { location, takeoffAltitude ->
            (takeoffAltitude + location.altitude).toFloat()
        }
    }

    /**
     * DJI percentages become fractions: 20 becomes 0.2. The setter below reverses this.
     */
    @Suppress("UNCHECKED_CAST")
    override val lowBatteryLevelThreshold: Flow<Float> = FlightControllerKey.KeyLowBatteryWarningThreshold.flow()
        .map { it / 100f }

    @Suppress("UNCHECKED_CAST")
    override val criticalBatteryLevelThreshold: Flow<Float> = FlightControllerKey.KeySeriousLowBatteryWarningThreshold.flow()
        .map { it / 100f }

    @Suppress("UNCHECKED_CAST")
    override val isSmartRthEnabled: Flow<Boolean> = FlightControllerKey.KeyLowBatteryRTHEnabled.flow()

    /**
     * One key feeds three derived flows: remaining time, smart return-to-home threshold and
     * land-immediately threshold.
     */
    @Suppress("UNCHECKED_CAST")
    private val lowBatteryRTHInfoFlow: Flow<LowBatteryRTHInfo> = FlightControllerKey.KeyLowBatteryRTHInfo.flow()

    @Suppress("UNCHECKED_CAST")
    override val remainingTime = lowBatteryRTHInfoFlow.map { it.remainingFlightTime.seconds }

    /**
     * For example, 25 percent needed to go home becomes 0.25.
     */
    @Suppress("UNCHECKED_CAST")
    override val smartRthThreshold = lowBatteryRTHInfoFlow.map { it.batteryPercentNeededToGoHome / 100f }

    @Suppress("UNCHECKED_CAST")
    override val landImmediatelyThreshold = lowBatteryRTHInfoFlow.map { it.batteryPercentNeededToLand / 100f }

    @Suppress("UNCHECKED_CAST")
    override val isDistanceCheckEnabled: Flow<Boolean> =
        FlightControllerKey.KeyDistanceLimitEnabled.flow()

    @Suppress("UNCHECKED_CAST")
    override val maxDistance: Flow<Int> =
        FlightControllerKey.KeyDistanceLimit.flow()

    /**
     * The min and max reported by DJI become an inclusive IntRange, as they do for the RTH and
     * height limit ranges below.
     */
    @Suppress("UNCHECKED_CAST")
    override val maxDistanceRange = FlightControllerKey.KeyDistanceLimitRange.flow()
        .map { it.min..it.max }

    /**
     * Maps the DJI failsafe to the facade action; UNKNOWN or a missing value gives null. Continue
     * has no DJI counterpart, so it never appears here.
     */
    @Suppress("UNCHECKED_CAST")
    override val rcLostAction: Flow<FailsafeAction?> =
        FlightControllerKey.KeyFailsafeAction.flow()
            .map {
                when (it) {
                    DronFailsafeAction.HOVER -> FailsafeAction.Wait
                    DronFailsafeAction.LANDING -> FailsafeAction.Land
                    DronFailsafeAction.GOHOME -> FailsafeAction.ReturnHome
                    DronFailsafeAction.UNKNOWN, null -> null
                }
            }

    @Suppress("UNCHECKED_CAST")
    override val rthAltitude: Flow<Int> =
        FlightControllerKey.KeyGoHomeHeight.flow()

    @Suppress("UNCHECKED_CAST")
    override val rthAltitudeRange = FlightControllerKey.KeyGoHomeHeightRange.flow()
        .map { it.min..it.max }

    @Suppress("UNCHECKED_CAST")
    override val maxAltitude = FlightControllerKey.KeyHeightLimit.flow()

    @Suppress("UNCHECKED_CAST")
    override val maxAltitudeRange = FlightControllerKey.KeyHeightLimitRange.flow()
        .map { it.min..it.max }

    @Suppress("UNCHECKED_CAST")
    override val lowBatteryLevelThresholdReached: Flow<Boolean> =
        FlightControllerKey.KeyIsLowBatteryWarning.flow()

    @Suppress("UNCHECKED_CAST")
    override val criticalBatteryLevelThresholdReached: Flow<Boolean> =
        FlightControllerKey.KeyIsSeriousLowBatteryWarning.flow()

    /**
     * KoinJavaComponent.inject returns a Lazy, so the manager is looked up on first use in the
     * simulator methods, not when the class is built.
     */
    private val simulatorManager: ISimulatorManager by KoinJavaComponent.inject(ISimulatorManager::class.java)

    /**
     * Maps each DJI switch position to the facade constant of the same name.
     */
    override val rcFlightMode: Flow<RcFlightMode> = FlightControllerKey.KeyRemoteControllerFlightMode.flow()
        .map {
            when (it) {
                RemoteControllerFlightMode.F -> RcFlightMode.F
                RemoteControllerFlightMode.A -> RcFlightMode.A
                RemoteControllerFlightMode.P -> RcFlightMode.P
                RemoteControllerFlightMode.S -> RcFlightMode.S
                RemoteControllerFlightMode.G -> RcFlightMode.G
                RemoteControllerFlightMode.M -> RcFlightMode.M
                RemoteControllerFlightMode.T -> RcFlightMode.T
                RemoteControllerFlightMode.UNKNOWN -> RcFlightMode.UNKNOWN
            }
        }

    // RTK fix takes precedence over the GPS signal level
    @Suppress("UNCHECKED_CAST")
    override val gpsFix: Flow<GpsFixType>
        get() = combine(
            FlightControllerKey.KeyGPSSignalLevel.flow(),
            rtk.flatMapLatest { rtk -> rtk?.fixType ?: flowOf(null) }
        ) { signalLevel, rtkFixType ->
            rtkFixType ?: when (signalLevel) {
                // Level 2 gives a 2D fix and any higher level a 3D fix; levels 0 and 1, no level
                // or an unknown one give no fix. This applies only when there is no RTK fix type.
                GPSSignalLevel.LEVEL_2 -> GpsFixType.FIX_2D
                GPSSignalLevel.LEVEL_3, GPSSignalLevel.LEVEL_4, GPSSignalLevel.LEVEL_5, GPSSignalLevel.LEVEL_10 -> GpsFixType.FIX_3D
                else -> GpsFixType.NONE
            }
        }

    /**
     * Both values present: they differ only when they are more than ALTITUDE_DIFF_DELTA apart, so
     * 10.0 and 10.25 differ but 10.0 and 10.05 do not. Otherwise null versus null counts as equal
     * and null versus a number as different.
     */
    internal fun areAltitudesDifferent(previous: Double?, newValue: Double?): Boolean {
        return if (previous != null && newValue != null) {
            abs(newValue - previous) > ALTITUDE_DIFF_DELTA
        } else {
            previous != newValue
        }
    }

    /**
     * Takes a fraction and writes a whole percentage: 0.3 is written as 30.
     */
    override suspend fun setLowBatteryLevelThreshold(value: Float) {
        logger.debug("Low battery level is changing to: '{}'", value)
        try {
            FlightControllerKey.KeyLowBatteryWarningThreshold.setValue((value * 100).roundToInt())

        } catch (error: DJIError) {
            // Only the parameter-set and out-of-range codes become IllegalArgumentException, so
            // callers can tell bad input apart from other SDK failures, which are rethrown
            // unchanged.
            when (error.error.errorCode()) {
                ErrorCodes.PARAMETERS_SET_ERROR, ErrorCodes.PARAM_OUT_OF_RANGE -> {
                    throw IllegalArgumentException("Low battery level is out of range.")
                }
                else -> {
                    throw error
                }
            }
        }
    }

    /**
     * Same fraction-to-percent conversion and error translation as setLowBatteryLevelThreshold,
     * applied to the serious low battery key.
     */
    override suspend fun setCriticalBatteryLevelThreshold(value: Float) {
        logger.debug("Critical battery level is changing to: '{}'", value)
        try {
            FlightControllerKey.KeySeriousLowBatteryWarningThreshold.setValue((value * 100).roundToInt())
        } catch (error: DJIError) {

            when (error.error.errorCode()) {
                ErrorCodes.PARAMETERS_SET_ERROR, ErrorCodes.PARAM_OUT_OF_RANGE -> {
                    throw IllegalArgumentException("Critical battery level is out of range.")
                }
                else -> {
                    throw error
                }
            }
        }
    }

    /**
     * This setter and the ones below do no range checks or error translation; any failure from
     * setValue reaches the caller as thrown.
     */
    override suspend fun setSmartRthEnabled(value: Boolean) {
        logger.debug("Smart RTH is changing to: '{}'", value)
        FlightControllerKey.KeyLowBatteryRTHEnabled.setValue(value)
    }

    override suspend fun setIsDistanceCheckEnabled(value: Boolean) {
        logger.debug("Distance check enable is changing to: '{}'", value)
        FlightControllerKey.KeyDistanceLimitEnabled.setValue(value)
    }

    override suspend fun setMaxDistance(value: Int) {
        FlightControllerKey.KeyDistanceLimit.setValue(value)
    }

    /**
     * Reverse of the rcLostAction mapping. Continue is rejected before anything is written to the
     * aircraft.
     */
    override suspend fun setRcLostAction(value: FailsafeAction) {
        val dronAction = when (value) {
            FailsafeAction.ReturnHome -> DronFailsafeAction.GOHOME
            FailsafeAction.Wait -> DronFailsafeAction.HOVER
            FailsafeAction.Land -> DronFailsafeAction.LANDING
            FailsafeAction.Continue -> throw IllegalArgumentException("'Continue' failsafe action could be applied for route only.")
        }
        FlightControllerKey.KeyFailsafeAction.setValue(dronAction)
    }

    override suspend fun setRTHAltitude(value: Int) {
        FlightControllerKey.KeyGoHomeHeight.setValue(value)
    }

    override suspend fun setMaxAltitude(value: Int) {
        FlightControllerKey.KeyHeightLimit.setValue(value)
    }

    /**
     * Both overloads delegate to DjiPayload.of and convert nothing themselves.
     */
    override fun buildPayload(payload: com.dalrevo.facade.route.Payload): Payload? {
        return DjiPayload.of(payload)
    }

    override fun buildPayload(info: MissionAction.DjiPayloadInfo): Payload {
        return DjiPayload.of(info)
    }

    /**
     * Expects the location in radians and converts it to degrees for the SDK. A simulator that is
     * already running is stopped first, so that a fresh start at the new coordinates always
     * follows.
     */
    override suspend fun onStartSimulator(location: Location) {
        if (simulatorManager.isSimulatorEnabled) {
            stopSimulator()
            logger.debug("Simulator mode already enabled. Simulator restarted.")
        }
        val latitude = Math.toDegrees(location.lat)
        val longitude = Math.toDegrees(location.lon)
        val settings = InitializationSettings.createInstance(LocationCoordinate2D(latitude, longitude), 15)

        // The log lines print the incoming radian values, not the degrees sent to the simulator.
        logger.debug("Starting simulator mode with coordinates (${location.lat}, ${location.lon}).")
        // Suspends until the simulator manager reports the outcome of enableSimulator through the
        // adapter.
        DjiToFutureAdapter.suspendCoroutine(simulatorManager::enableSimulator, settings)
        logger.debug("Simulator mode started (${location.lat}, ${location.lon}).")
    }

    override suspend fun onStopSimulator() {
        stopSimulator()
        logger.debug("Simulator mode stopped.")
    }

    /**
     * Shared by the restart path in onStartSimulator and by onStopSimulator; it suspends until
     * disableSimulator completes.
     */
    private suspend fun stopSimulator() {
        DjiToFutureAdapter.suspendCoroutine(simulatorManager::disableSimulator)
    }
}
