/*
 * Turns the aircraft's flight mode, flying flag, device status, motor state and Skyhub payload
 * connection into one autopilot state flow, and sends takeoff, landing, return-home and hold
 * commands to the aircraft. The five inputs are combined, logged and then mapped, mainly by flight
 * mode, to an AutopilotState. That state is shared lazily in a scope that close cancels. A latch
 * flag is shared between the virtual-stick and manual-mode branches of the mapping. returnHome and
 * hold read the current state value to choose which command to send.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.sph.kotlin.logErrors
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.vehicle.Autopilot
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facades.dji.msdk5.DjiToFutureAdapter
import com.dalrevo.facades.dji.msdk5.listenDeviceStatus
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.flightcontroller.FlightMode
import dji.v5.manager.aircraft.payload.data.PayloadBasicInfo
import dji.v5.manager.diagnostic.DJIDeviceStatus
import dji.v5.manager.interfaces.IDeviceStatusManager
import dji.v5.manager.interfaces.IPayloadCenter
import dji.v5.manager.interfaces.IVirtualStickManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * When lostControlWhenSkyhubDisconnected is false, virtual stick mode always reports Guided by
 * Skyhub, whatever the payload connection.
 */
internal class DjiAutopilot(
    private val lostControlWhenSkyhubDisconnected: Boolean,
) : Autopilot, AutoCloseable {

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope; close cancels the
     * scope, which stops the shared state flow.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + logErrors())

    /**
     * These dependencies are resolved from Koin lazily, on first access. deviceStatusManager is
     * already accessed while state is built, during construction.
     */
    private val deviceStatusManager: IDeviceStatusManager by KoinJavaComponent.inject(clazz = IDeviceStatusManager::class.java)

    private val virtualStickManager: IVirtualStickManager by KoinJavaComponent.inject(clazz = IVirtualStickManager::class.java)

    private val payloadCenter: IPayloadCenter by KoinJavaComponent.inject(clazz = IPayloadCenter::class.java)

    private val djiPayloadResolver: DjiPayloadResolver by KoinJavaComponent.inject(clazz = DjiPayloadResolver::class.java)

    /**
     * Only the state mapping writes this latch. The virtual stick branch sets it when the payload
     * is not reported connected. Only the manual flight modes clear it.
     */
    private val skyhubWasDisconnectedDuringFlight = MutableStateFlow(false)

    // First payload info (or null if none arrives within 4 seconds), then every further update.
    private val skyhubPayloadBasicInfo = flow<PayloadBasicInfo?> {
        emit(
            withTimeoutOrNull(4.seconds) {
                // The timeout makes sure one value, possibly null, is always emitted. Without it,
                // payloadConnection could stay silent for as long as the resolver sends no events.
                djiPayloadResolver.skyhubPayloadEvents.map { it.payload }.first()
            }
        )
        djiPayloadResolver.skyhubPayloadEvents
            .map { it.payload }
            .collect { emit(it) }
    }

    /**
     * The value is null when no payload info arrived or isConnected is null. Every value reaches
     * downstream at least 2 s late. For example, true at 0 s is emitted at 2 s; false at 0.5 s and
     * true at 1 s conflate to true, which is emitted at 4 s and then dropped as a repeat.
     */
    private val payloadConnection = skyhubPayloadBasicInfo
        .map { it?.isConnected }
        .conflate()
        // Let connection changes settle; values arriving during the delay are conflated.
        .onEach { delay(2.seconds) }
        .distinctUntilChanged()

    /**
     * combine emits only after every source has produced a value. The onStart null lets state
     * start before the first payload value, which can take up to 4 s of timeout plus the 2 s
     * delay.
     */
    override val state: StateFlow<AutopilotState> = combine(
        flow(FlightControllerKey.KeyFlightMode),
        flow(FlightControllerKey.KeyIsFlying),
        listenDeviceStatus(deviceStatusManager),
        flow(FlightControllerKey.KeyAreMotorsOn),
        payloadConnection.onStart { emit(null) }
    ) { mode, isFlying, deviceStatus, areMotorsOn, isPayloadConnected ->
        StateInputs(mode, isFlying, deviceStatus, areMotorsOn, isPayloadConnected)
    }

        .onEach { (mode, isFlying, deviceStatus, areMotorsOn, isPayloadConnected) ->
            logger
                .atDebug()
                .addKeyValue("mode", mode)
                .addKeyValue("isFlying", isFlying)
                .addKeyValue("deviceStatus", deviceStatus)
                .addKeyValue("areMotorsOn", areMotorsOn)
                .addKeyValue("payloadConnection", isPayloadConnected)
                .addKeyValue("lostControlWhenSkyhubDisconnected", lostControlWhenSkyhubDisconnected)
                .log("Autopilot state")
        }

        .map { (mode, isFlying, deviceStatus, areMotorsOn, isPayloadConnected) ->
            if (deviceStatus == DJIDeviceStatus.AIRCRAFT_DISCONNECT) {
                // A disconnected aircraft overrides every flight mode, so stale mode values are
                // never mapped.
                return@map AutopilotState.Unknown
            }

            // The when is exhaustive over FlightMode plus null, so adding a case to the enum
            // breaks compilation until it is mapped here.
            when (mode) {
                FlightMode.AUTO_AVOIDANCE,
                FlightMode.SMART_FLY,
                FlightMode.CINEMATIC,
                FlightMode.DRAW,
                FlightMode.GPS_NOVICE,
                FlightMode.QUICK_MOVIE,
                FlightMode.TAP_FLY,
                FlightMode.MASTER_SHOT,
                FlightMode.UNKNOWN,
                null -> AutopilotState.Unknown

                // Manual modes clear the latch, so a later switch into virtual stick mode is
                // judged afresh by the payload connection.
                FlightMode.MANUAL,
                FlightMode.ATTI,
                FlightMode.GPS_SPORT,
                FlightMode.GPS_TRIPOD,
                FlightMode.APAS,
                FlightMode.GPS_NORMAL -> {
                    skyhubWasDisconnectedDuringFlight.value = false
                    // An unknown flying flag (null) is treated as being on the ground.
                    when (isFlying) {
                        true -> AutopilotState.Hovering(controllable = true)
                        false, null -> AutopilotState.StandingBy(
                            canTakeoffFrom(deviceStatus, areMotorsOn)
                        )
                    }
                }

                // Motor start and takeoff-ready report standby, but canTakeoffFrom returns false
                // once the motors report on.
                FlightMode.MOTOR_START,
                FlightMode.TAKE_OFF_READY ->
                    AutopilotState.StandingBy(canTakeoffFrom(deviceStatus, areMotorsOn))

                FlightMode.AUTO_TAKE_OFF -> AutopilotState.TakingOff

                FlightMode.ATTI_LANDING,
                FlightMode.FORCE_LANDING,
                FlightMode.AUTO_LANDING -> AutopilotState.Landing

                FlightMode.GO_HOME ->
                    AutopilotState.ReturningToHome

                FlightMode.VIRTUAL_STICK -> {
                    // Once the payload is seen disconnected in virtual stick mode, the state stays
                    // an uncontrollable hover until a manual flight mode clears the flag.
                    if (!lostControlWhenSkyhubDisconnected ||
                        isPayloadConnected == true && !skyhubWasDisconnectedDuringFlight.value ||
                        isPayloadConnected == null) {
                        // Reached when the feature is off, when the payload is connected and no
                        // loss was latched, or when connectivity is still unknown (null). Example:
                        // if the latch is set and the payload reports true again, the else branch
                        // still runs.
                        AutopilotState.Guided(AutopilotState.Guided.Owner.Skyhub)
                    } else {
                        // Setting the latch keeps the state an uncontrollable hover even after the
                        // payload reconnects.
                        skyhubWasDisconnectedDuringFlight.value = true
                        AutopilotState.Hovering(controllable = false)
                    }
                }

                FlightMode.WAYPOINT,
                FlightMode.PANO,
                FlightMode.CLICK_GO,
                FlightMode.POI,
                FlightMode.FOLLOW_ME,
                FlightMode.TIME_LAPSE,
                FlightMode.SMART_FLIGHT ->
                    AutopilotState.Guided(AutopilotState.Guided.Owner.FlightController)
            }
        }

        .filterNotNull()
        .stateIn(coroutineScope, SharingStarted.Lazily, AutopilotState.Unknown)

    /**
     * Returns false when the motors are on or the status is one of the three CANT_TAKEOFF values.
     * A null motor state counts as off.
     */
    private fun canTakeoffFrom(
        status: DJIDeviceStatus,
        areMotorsOn: Boolean?,
    ): Boolean {
        // Running motors rule out a takeoff regardless of the device status.
        if (areMotorsOn == true) return false

        return when (status) {
            DJIDeviceStatus.CANT_TAKEOFF,
            DJIDeviceStatus.CANT_TAKEOFF_HMS,
            DJIDeviceStatus.CANT_TAKEOFF_NOVICE -> false
            // Every other status gives true, including the disconnect, error and low-power
            // statuses.
            DJIDeviceStatus.NORMAL,
            DJIDeviceStatus.NORMAL_RTK,
            DJIDeviceStatus.NORMAL_IN_THE_AIR,
            DJIDeviceStatus.NORMAL_IN_THE_AIR_RTK,

            DJIDeviceStatus.UNKNOWN,
            DJIDeviceStatus.REMOTE_DISCONNECT,
            DJIDeviceStatus.AIRCRAFT_DISCONNECT,
            DJIDeviceStatus.MOTOR_STOP_LANDING_IN_AIR,
            DJIDeviceStatus.MOTOR_STOP_LANDING_MODE,
            DJIDeviceStatus.MC_DATA_ERROR,
            DJIDeviceStatus.IMU_CALI,
            DJIDeviceStatus.COMPASS_ERROR,
            DJIDeviceStatus.ESC_ERROR_SKY,
            DJIDeviceStatus.ESC_ERROR,
            DJIDeviceStatus.COMPASS_DISTURB,
            DJIDeviceStatus.FRONT_VISION_CALI,
            DJIDeviceStatus.DOWN_VISION_CALI,
            DJIDeviceStatus.BACK_VISION_CALI,
            DJIDeviceStatus.VISION_ERROR,
            DJIDeviceStatus.BATTERY_CONN_EXCEPTION,
            DJIDeviceStatus.BATTERY_EXCEPTION,
            DJIDeviceStatus.BATTERY_BROKEN,
            DJIDeviceStatus.BATTERY_OVER_CURRENT,
            DJIDeviceStatus.BATTERY_OVER_TEMP,
            DJIDeviceStatus.BATTERY_LOW_TEMP,
            DJIDeviceStatus.BATTERY_SELF_RELEASE,
            DJIDeviceStatus.IMU_INITIALIZING,
            DJIDeviceStatus.SENSOR_ERROR,
            DJIDeviceStatus.IMU_ERROR,
            DJIDeviceStatus.IMU_COMPASS_ERROR,
            DJIDeviceStatus.IMU_HEATING,
            DJIDeviceStatus.DEVICE_LOCK,
            DJIDeviceStatus.SERIOUS_LOW_VOLTAGE_LANDING,
            DJIDeviceStatus.SERIOUS_LOW_VOLTAGE,
            DJIDeviceStatus.SERIOUS_LOW_POWER_LANDING,
            DJIDeviceStatus.SERIOUS_LOW_POWER,
            DJIDeviceStatus.SMART_LOW_POWER_LANDING,
            DJIDeviceStatus.SMART_LOW_POWER,
            DJIDeviceStatus.LOW_VOLTAGE,
            DJIDeviceStatus.NOT_ENOUGH_FORCE,
            DJIDeviceStatus.GOHOME_FAILED,
            DJIDeviceStatus.FAILSAFE_GOHOME,
            DJIDeviceStatus.FAILSAFE,
            DJIDeviceStatus.LOW_POWER_GOHOME,
            DJIDeviceStatus.LOW_POWER,
            DJIDeviceStatus.LOW_RC_POWER,
            DJIDeviceStatus.LOW_RC_SIGNAL,
            DJIDeviceStatus.LOW_RADIO_SIGNAL,
            DJIDeviceStatus.RC_SIGNAL_DISTURB,
            DJIDeviceStatus.RADIO_SIGNAL_DISTURB,
            DJIDeviceStatus.GALE_WARNING,
            DJIDeviceStatus.GIMBAL_STUCK,
            DJIDeviceStatus.GIMBAL_END_POINT_STUCK,
            DJIDeviceStatus.GIMBAL_END_POINT_OVERLOAD,
            DJIDeviceStatus.GIMBAL_VIBRATION,
            DJIDeviceStatus.IN_NFZ_MAX_HEIGHT,
            DJIDeviceStatus.NON_GPS_IN_THE_AIR_NONVISION,
            DJIDeviceStatus.NON_GPS_IN_THE_AIR,
            DJIDeviceStatus.NON_GPS_NONVISION,
            DJIDeviceStatus.NON_GPS,
            DJIDeviceStatus.ATTI_STATE_IN_THE_AIR,
            DJIDeviceStatus.ATTI_STATE,
            DJIDeviceStatus.CHLSTATUS_POOR,
            DJIDeviceStatus.GOHOME,
            DJIDeviceStatus.AIR_SENSE_WARNING_LEVEL_4,
            -> true
        }
    }

    override suspend fun takeoff() {
        runAction(FlightControllerKey.KeyStartTakeoff)
    }

    override suspend fun land() {
        runAction(FlightControllerKey.KeyStartAutoLanding)
    }

    /**
     * Chooses the action from the current state snapshot, which may already be stale. Every state
     * ends in the go-home action.
     */
    override suspend fun returnHome() {
        when (val state = state.value) {
            AutopilotState.Landing,
            AutopilotState.ReturningToHome,
            is AutopilotState.Guided,
            is AutopilotState.StandingBy,
            AutopilotState.TakingOff,
            AutopilotState.Unknown,
            -> runAction(FlightControllerKey.KeyStartGoHome)
            is AutopilotState.Hovering -> {
                // For an uncontrollable hover, virtual stick is enabled and then disabled, in
                // order, before go-home is requested.
                if (!state.controllable) {
                    DjiToFutureAdapter.suspendCoroutine(virtualStickManager::enableVirtualStick)
                    DjiToFutureAdapter.suspendCoroutine(virtualStickManager::disableVirtualStick)
                }
                runAction(FlightControllerKey.KeyStartGoHome)
            }
        }
    }

    /**
     * Landing and returning home are stopped with their matching stop actions. An uncontrollable
     * hover toggles virtual stick on and off. Unknown does nothing, and the remaining states throw
     * IllegalStateException.
     */
    override suspend fun hold() {
        when (val state = state.value) {
            AutopilotState.Landing -> runAction(FlightControllerKey.KeyStopAutoLanding)
            AutopilotState.ReturningToHome -> runAction(FlightControllerKey.KeyStopGoHome)
            is AutopilotState.Hovering -> {
                // A controllable hover is already holding, so asking it to hold fails here with
                // IllegalStateException and a localized message.
                check(!state.controllable) {
                    Phrase.HoldingIllegalState.getLocalized(state)
                }
                DjiToFutureAdapter.suspendCoroutine(virtualStickManager::enableVirtualStick)
                DjiToFutureAdapter.suspendCoroutine(virtualStickManager::disableVirtualStick)
            }
            AutopilotState.Unknown -> Unit
            is AutopilotState.Guided,
            is AutopilotState.StandingBy,
            AutopilotState.TakingOff,
            -> error(Phrase.HoldingIllegalState.getLocalized(state))
        }
    }

    /**
     * After cancellation, state stops updating and keeps its last value. The same scope cannot be
     * restarted.
     */
    override fun close() {
        coroutineScope.cancel()
    }

    /**
     * Instances are destructured by position in the state pipeline, so field order matters and
     * names do not. isPropellerRotating holds the KeyAreMotorsOn value.
     */
    private data class StateInputs(
        val flightMode: FlightMode?,
        val isFlying: Boolean?,
        val deviceStatus: DJIDeviceStatus,
        val isPropellerRotating: Boolean?,
        val isPayloadConnected: Boolean?,
    )

    companion object {
        /**
         * The logger is shared by all instances and receives the debug key-value log of every
         * combined input.
         */
        val logger: Logger = LoggerFactory.getLogger(DjiAutopilot::class.java)
    }
}
