/*
 * Adapts a DJI aircraft to the shared Aircraft model. Gimbal angles and per-battery readings come
 * from DJI key flows and are converted to radians, plain units and fractions. The video, the live
 * stream and the events are built while the object is constructed. A private scope on the Default
 * dispatcher is handed to the event handling, and onClose tears down that scope, the video, the
 * live stream and any DjiRtk before unregistering the persisted aircraft state. Initializers run
 * in declaration order, so the experimental subsystem is registered before the gimbal.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.sph.kotlin.logErrors
import com.dalrevo.companion.facade.dji.modern.rtk.DjiRtk
import com.dalrevo.companion.facade.dji.modern.stream.DjiLiveStream
import com.dalrevo.companion.facade.dji.modern.vehicle.subsystems.MsdkSubsystem
import com.dalrevo.companion.facade.dji.modern.video.DjiVideo
import com.dalrevo.facade.settings.AppSettings
import com.dalrevo.facade.stream.LiveStream
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.subsystems.Battery
import com.dalrevo.facade.vehicle.utils.toPlusMinus180
import com.dalrevo.facade.video.Video
import com.dalrevo.persist_state.AircraftState
import com.dalrevo.persist_state.StateManager
import com.dalrevo.vsm.telemetry.known.subsystems.Gimbal
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.GimbalKey
import dji.sdk.keyvalue.value.common.Attitude
import dji.sdk.keyvalue.value.common.ComponentIndexType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.commands.ExecutableCommand

/**
 * The constructor is private, so instances come only through create.
 */
class DjiAircraft private constructor(
    override val sn: String,
    model: DjiAircraftModel,
    applicationCommands: List<ExecutableCommand>,
    private val appSettings: AppSettings,
    private val aircraftState: AircraftState,
) : Aircraft(
    model,
    appSettings.version,
    applicationCommands,
) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DjiAircraft::class.java)

        fun create(
            sn: String,
            model: DjiAircraftModel,
            applicationCommands: List<ExecutableCommand>,
            djiSettings: AppSettings,
            aircraftState: AircraftState,
        ): DjiAircraft {
            return DjiAircraft(
                sn = sn,
                model = model,
                applicationCommands = applicationCommands,
                appSettings = djiSettings,
                aircraftState = aircraftState,
            )
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others, and logErrors() is added
     * to the context. Cancelling this scope in onClose ends any coroutine started in it.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    init {
        // runBlocking blocks the constructing thread until the block finishes. MsdkSubsystem is
        // registered only when appSettings marks the build as experimental.
        runBlocking {
            if (appSettings.isExperimentalBuild) {
                subsystem { MsdkSubsystem() }
            }
        }
    }

    /**
     * Each angle reads the attitude key separately, and a null attitude or a null component gives
     * null. Yaw is normalized by toPlusMinus180 before conversion, while pitch and roll are
     * converted as they come, e.g. a pitch of -30 degrees gives about -0.524 rad.
     */
    override val gimbal: Gimbal = subsystem {
        object : Gimbal() {
            override val heading = flow(GimbalKey.KeyGimbalAttitude)
                .map { attitude: Attitude? -> attitude?.yaw?.let { Math.toRadians(it.toPlusMinus180()) } }

            override val pitch = flow(GimbalKey.KeyGimbalAttitude)
                .map { attitude: Attitude? -> attitude?.pitch?.let { Math.toRadians(it) } }

            override val roll = flow(GimbalKey.KeyGimbalAttitude)
                .map { attitude: Attitude? -> attitude?.roll?.let { Math.toRadians(it) } }
        }
    }

    /**
     * Battery readings for one DJI component index. Every reading is gated by isConnected and
     * shared in sharingScope, so close() is needed to stop the shared collections.
     */
    class DjiBattery(identifier: ComponentIndexType) : Battery(), AutoCloseable {

        private val sharingScope = CoroutineScope(SupervisorJob())

        private val index = identifier.value()

        /**
         * Collection starts with the first subscriber and keeps running until close. The value is
         * null until the first connection value arrives, and only true lets readings through.
         */
        override val isConnected: StateFlow<Boolean?> = flow(BatteryKey.KeyConnection, index)
            .stateIn(sharingScope, SharingStarted.Lazily, null)

        // Each key flow starts with null before the first value from the key arrives
        override val current = combine(isConnected, flow<Int?> {
            // combine emits nothing until each input has emitted once. This leading null lets
            // current emit null as soon as isConnected does. The value is then divided by 1000,
            // e.g. 2500 becomes 2.5, and a replay of 1 gives late subscribers the latest value.
            emit(null)
            emitAll(flow(BatteryKey.KeyCurrent, index))
        }) { isConnected, value -> if (isConnected == true) value else null }
            .map { it?.let { it.toFloat() / 1000 } }
            .shareIn(sharingScope, SharingStarted.Lazily, 1)

        /**
         * Same gating and scaling as current, e.g. a key value of 15400 gives 15.4.
         */
        override val voltage = combine(flow<Int?> {
            emit(null)
            emitAll(flow(BatteryKey.KeyVoltage, index))
        }, isConnected) { value, isConnected -> if (isConnected == true) value else null }
            .map { it?.let { it.toFloat() / 1000 } }
            .shareIn(sharingScope, SharingStarted.Lazily, 1)

        /**
         * The percentage becomes a fraction, e.g. 75 becomes 0.75.
         */
        override val remainingPowerLevel = combine(flow<Int?> {
            emit(null)
            emitAll(flow(BatteryKey.KeyChargeRemainingInPercent, index))
        }, isConnected) { value, isConnected -> if (isConnected == true) value else null }
            .map { it?.let { it.toFloat() / 100 } }
            .shareIn(sharingScope, SharingStarted.Lazily, 1)

        /**
         * Converted to Float without scaling and without shareIn, so each collector starts its own
         * collection of the temperature key.
         */
        override val temperature = combine(flow<Double?> {
            emit(null)
            emitAll(flow(BatteryKey.KeyBatteryTemperature, index))
        }, isConnected) { value, isConnected -> if (isConnected == true) value else null }
            .map { it?.toFloat() }

        /**
         * The discharge count passes through unscaled.
         */
        override val cycleCount = combine(flow<Int?> {
            emit(null)
            emitAll(flow(BatteryKey.KeyNumberOfDischarges, index))
        }, isConnected) { value, isConnected -> if (isConnected == true) value else null }
            .shareIn(sharingScope, SharingStarted.Lazily, 1)

        /**
         * Cancelling sharingScope stops the upstream collection behind isConnected and the shareIn
         * readings.
         */
        override fun close() {
            sharingScope.cancel()
        }
    }

    /**
     * Declared after coroutineScope, so that scope already exists when it is passed in along with
     * the base class's executionState and executorEvent.
     */
    private val djiAircraftEvent = DjiAircraftEvent(
        coroutineScope,
        executionState,
        executorEvent
    )

    /**
     * Base cleanup runs first, then the scope is cancelled, then the video and live stream are
     * closed. The RTK is closed only when it is a DjiRtk.
     */
    override fun onClose() {
        super.onClose()
        coroutineScope.cancel()
        video.close()
        liveStream.close()
        (rtk.value as? DjiRtk)?.close()
        // StateManager is resolved through Koin only here, and the aircraft state given at
        // creation is unregistered last.
        val stateManager: StateManager by KoinJavaComponent.inject(StateManager::class.java)
        stateManager.unregisterDevice(aircraftState)
    }

    /**
     * Created once per aircraft and closed in onClose.
     */
    override val video: Video = DjiVideo.create()

    override val events = djiAircraftEvent.events

    /**
     * Receives the base class's vehicleLog and is closed in onClose.
     */
    override val liveStream: LiveStream = DjiLiveStream.create(vehicleLog)
}
