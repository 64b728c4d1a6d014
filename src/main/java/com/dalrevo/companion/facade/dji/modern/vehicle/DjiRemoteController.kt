/*
 * Adapts the DJI SDK's remote-controller and flight-controller keys to the RemoteController facade
 * by keeping at most one live aircraft in _aircraft. A collector started at construction watches
 * the connection flag and the M300 experimental feature, and on each change it creates, keeps or
 * closes the aircraft under aircraftMutex. The deviceState, messages and states flows are derived
 * from _aircraft, and flatMapLatest moves each derived stream to the current aircraft. An
 * initialization failure sets deviceStateOverride, which takes precedence over the SDK status
 * until the next connection change. close() releases the aircraft and cancels the scope that every
 * flow here runs in.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.sph.kotlin.logErrors
import com.dalrevo.companion.facade.dji.modern.vehicle.adapters.DjiDeviceStatusAdapter
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.settings.ExperimentalFeature
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facade.vehicle.LostControl
import com.dalrevo.facade.vehicle.OsrWarningMessage
import com.dalrevo.facade.vehicle.DeviceState
import com.dalrevo.facade.vehicle.RemoteController
import com.dalrevo.facades.dji.msdk5.listenDeviceStatus
import com.dalrevo.persist_state.ArmState
import com.dalrevo.persist_state.StateManager
import com.dalrevo.persist_state.StatefulAircraft
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.v5.manager.diagnostic.DJIDeviceStatus
import dji.v5.manager.interfaces.IDeviceStatusManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.java.KoinJavaComponent.inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.commands.ExecutableCommand

/**
 * The sn is only stored here, while applicationCommands and appSettings are handed to each
 * DjiAircraft created in init.
 */
class DjiRemoteController(
    val sn: String,
    applicationCommands: List<ExecutableCommand>,
    private val appSettings: AppSettings
) : RemoteController.Connected {
    /**
     * SupervisorJob keeps one failing child, such as the init collector, from cancelling the
     * Eagerly shared flows that run in the same scope.
     */
    private val coroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    /**
     * Null while disconnected and after a failed initialization, so the derived flows fall back to
     * their Unknown or empty values.
     */
    private val _aircraft: MutableStateFlow<Aircraft?> = MutableStateFlow(null)
    override val aircraft = _aircraft

    /**
     * Held for the whole connect or disconnect step, so closing and replacing the aircraft never
     * interleave.
     */
    private val aircraftMutex = Mutex()
    /**
     * Non-null only after a failed initialization, and reset to null at the start of every
     * connection change.
     */
    private val deviceStateOverride: MutableStateFlow<DeviceState?> = MutableStateFlow(null)

    /**
     * Koin resolves these lazily, but deviceStatusManager is read by the deviceState initializer
     * below, so it resolves while the object is constructed.
     */
    private val deviceStatusManager: IDeviceStatusManager by inject(IDeviceStatusManager::class.java)
    private val stateManager: StateManager by inject(StateManager::class.java)

    /**
     * combine emits only after the SDK status has emitted once, because the other two sources are
     * StateFlows with current values. Until then deviceState reads DeviceState.Unknown, and null
     * adapter results are dropped, so the last state remains.
     */
    override val deviceState = combine(
        deviceStatusManager.listenDeviceStatus(),
        _aircraft,
        deviceStateOverride,
    ) { deviceStatus, aircraft, stateOverride ->
        log.trace("Device status: {}, override: {}", deviceStatus, stateOverride)

        // For example, an override of DeviceState.Error("Aircraft platform resolving timed out.")
        // is published whatever the SDK status or aircraft model.
        when (stateOverride) {
            null -> when (deviceStatus) {
                DJIDeviceStatus.CHLSTATUS_POOR if aircraft?.model is DjiAircraftModel.DjiMini4Pro -> {
                    // A poor channel status is reported as normal for the Mini 4 Pro.
                    DjiDeviceStatusAdapter.getDeviceState(DJIDeviceStatus.NORMAL)
                }

                else -> DjiDeviceStatusAdapter.getDeviceState(deviceStatus)
            }

            else -> stateOverride
        }
    }
        .filterNotNull()
        .stateIn(coroutineScope, SharingStarted.Eagerly, DeviceState.Unknown)

    /** The custom buttons' presses. */
    override val flags: Flow<Any> = merge(
        RemoteControllerKey.KeyCustomButton1Down.flow(),
        RemoteControllerKey.KeyCustomButton2Down.flow(),
        RemoteControllerKey.KeyCustomButton3Down.flow(),
    ).filterNotNull()

    /** The aircraft's events, its obstacle detections as the radar's warning. */
    @OptIn(ExperimentalCoroutinesApi::class)
    override val messages: Flow<Any> = _aircraft
        .flatMapLatest { it?.events ?: emptyFlow() }
        .map { if (it == Aircraft.Event.ObstacleDetected) OsrWarningMessage else it }

    /** Control is lost while the aircraft hovers out of the pilot's reach; else the autopilot's state. */
    @OptIn(ExperimentalCoroutinesApi::class)
    override val states: StateFlow<RemoteController.State> = _aircraft
        .flatMapLatest { it?.autopilot?.state ?: flowOf(AutopilotState.Unknown) }
        .map { RemoteController.State(if (it is AutopilotState.Hovering && !it.controllable) LostControl else it) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, RemoteController.State(AutopilotState.Unknown))

    /**
     * This is false whenever no aircraft is held, including during initialization and after a
     * failure.
     */
    override val isSkyhub: Boolean get() = _aircraft.value?.skyhub != null

    /**
     * Connection events are handled one at a time in this single collector, so a slow
     * initialization delays the handling of a following disconnect.
     */
    init {
        coroutineScope.launch {
            // IMPORTANT: ensure deploying of safe and single AutoCloseable aircraft.
            // This re-runs on every distinct change of either the connection flag or the M300
            // feature. Toggling the feature while connected therefore goes through initialization
            // again.
            combine(
                FlightControllerKey.KeyConnection
                    .flow()
                    .filterNotNull()
                    .distinctUntilChanged(),
                appSettings.experimentalFeatures
                    .map { features ->
                        features?.set
                            ?.filterIsInstance<ExperimentalFeature.IsM300Supported>()?.firstOrNull()
                    }
                    .distinctUntilChanged()
            ) { connected, m300Supported ->
                object {
                    // A missing feature set or a missing IsM300Supported entry both count as not
                    // supported.
                    val isConnected = connected
                    val isM300Supported = m300Supported?.enabled == true
                }
            }
                .collect { connection ->
                    deviceStateOverride.value = null

                    aircraftMutex.withLock {
                        // A disconnect also removes an earlier error, because the override was
                        // cleared just above.
                        if (!connection.isConnected) {
                            (_aircraft.value as? AutoCloseable)?.close()
                            _aircraft.value = null
                            log.info("The aircraft disconnected.")
                            return@collect
                        }

                        try {
                            log.debug("An aircraft is being connected. Initializing...")

                            // This suspends until the SDK reports a serial number, with no timeout
                            // of its own.
                            val aircraftSn = FlightControllerKey.KeySerialNumber.firstNotNull()
                            // The same registered stateAircraft is passed to model resolution and
                            // to DjiAircraft.create.
                            val stateAircraft = stateManager.registerAircraft(
                                object : StatefulAircraft {
                                    override val serialNumber: String = aircraftSn
                                    // Each read of this getter builds a fresh pair of key flows.
                                    override val armState: Flow<ArmState>
                                        get() {
                                            val areMotorsOn = FlightControllerKey.KeyAreMotorsOn
                                                .flow()
                                                .filterNotNull()
                                            val flightTimeInSeconds =
                                                FlightControllerKey.KeyFlightTimeInSeconds
                                                    .flow()
                                                    .filterNotNull()
                                            // Values start only after both keys have reported. The
                                            // distinctUntilChanged below treats two Armed values
                                            // as equal only when their armTimeInSeconds match, and
                                            // it collapses repeated Disarmed values, so only real
                                            // transitions reach the state manager.
                                            return combine(
                                                areMotorsOn,
                                                flightTimeInSeconds
                                            ) { motorsOn, flightTime ->
                                                when {
                                                    motorsOn -> ArmState.Armed(System.currentTimeMillis() - flightTime * 100L)
                                                    else -> ArmState.Disarmed
                                                }
                                            }
                                                .distinctUntilChanged { previous, current ->
                                                    previous is ArmState.Armed && current is ArmState.Armed && previous.armTimeInSeconds == current.armTimeInSeconds
                                                            || previous is ArmState.Disarmed && current is ArmState.Disarmed
                                                }
                                        }
                                }
                            )

                            // A timeout yields null and becomes an error thrown here, so the catch
                            // below publishes it as the device state.
                            val aircraftModel =
                                withTimeoutOrNull(5.seconds) {
                                    DjiAircraftModel.resolve(
                                        appSettings.isExperimentalBuild,
                                        connection.isM300Supported,
                                        appSettings,
                                        stateAircraft
                                    )
                                }
                                    ?: error("Aircraft platform resolving timed out.")

                            // IMPORTANT: re-connecting.
                            if (_aircraft.value != null && _aircraft.value?.sn != aircraftSn && _aircraft.value?.model != aircraftModel) {
                                log.info("An aircraft connected: {sn: '$aircraftSn', model: '$aircraftModel'}")
                                (_aircraft.value as? AutoCloseable)?.close()
                                _aircraft.value = null
                            }

                            // When an aircraft is already held, for example because the M300
                            // feature was toggled for the same aircraft, the existing instance is
                            // kept and only registration and model resolution run again.
                            if (_aircraft.value == null) {
                                log.info("Aircraft connected: {sn: '$aircraftSn', model: '$aircraftModel'}")
                                _aircraft.value = DjiAircraft.create(
                                    aircraftSn,
                                    aircraftModel,
                                    applicationCommands,
                                    appSettings,
                                    stateAircraft
                                )
                            }
                        } catch (ex: Throwable) {
                            // Any failure, including the timeout above, is shown as
                            // DeviceState.Error with the exception message or "Unknown error.",
                            // and the partly set-up aircraft is closed and cleared.
                            log.error("Vehicle initialization failed.", ex)
                            deviceStateOverride.value = DeviceState.Error(
                                ex.localizedMessage ?: "Unknown error."
                            )
                            (_aircraft.value as? AutoCloseable)?.close()
                            _aircraft.value = null
                        }
                    }
                }
        }
    }

    /**
     * The mutex is not taken here. After the scope is cancelled, the Eagerly shared deviceState
     * and states stop updating and keep their last values.
     */
    override fun close() {
        (_aircraft.value as? AutoCloseable)?.close()
        _aircraft.value = null
        coroutineScope.cancel()
    }

    companion object {
        /**
         * One logger is shared by all instances, and the deviceState combine also logs through it
         * at trace level.
         */
        private val log: Logger = LoggerFactory.getLogger(DjiRemoteController::class.java)
    }
}
