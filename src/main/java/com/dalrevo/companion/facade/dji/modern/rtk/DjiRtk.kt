/*
 * Adapts the DJI RTK center to the app's Rtk interface. SDK listeners for system state and
 * location info feed private MutableStateFlows that are exposed read-only. SDK key flows for the
 * reference source, network service state and base-station connection are combined into mode and
 * state. setMode, updateNtripSettings and the two enable calls push changes back to the aircraft,
 * and NTRIP mode goes through DjiNtripService with the stored settings. Construction registers the
 * listeners and launches startup work in a supervisor scope, and close unregisters, cancels that
 * scope and resets rtkInfo.
 */
package com.dalrevo.companion.facade.dji.modern.rtk

import com.dalrevo.companion.facade.dji.modern.rtk.adapters.DjiRtkPositioningSolutionAdapter
import com.dalrevo.companion.facade.dji.modern.rtk.adapters.DjiRtkReferenceStationSourceAdapter
import com.dalrevo.companion.facade.dji.modern.rtk.adapters.description
import com.dalrevo.companion.facade.dji.modern.rtk.adapters.isRtkConnected
import com.dalrevo.companion.facade.dji.modern.rtk.adapters.isRtkDisabled
import com.dalrevo.companion.facade.dji.modern.vehicle.flow
import com.dalrevo.facade.rtk.Location
import com.dalrevo.facade.rtk.NtripSettings
import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.rtk.RtkInfo
import com.dalrevo.facade.rtk.RtkMode
import com.dalrevo.facade.rtk.RtkPositioning
import com.dalrevo.facade.rtk.RtkState
import com.dalrevo.facade.rtk.StandardDeviation
import com.dalrevo.facade.rtk.StationSatelliteCount
import com.dalrevo.facades.dji.msdk5.getRTKReferenceStationSource
import com.dalrevo.facades.dji.msdk5.listenRTKSystemState
import com.dalrevo.facades.dji.msdk5.setAircraftRTKModuleEnabled
import com.dalrevo.facades.dji.msdk5.setRTKMaintainAccuracyEnabled
import com.dalrevo.facades.dji.msdk5.setRTKReferenceStationSource

import dji.sdk.keyvalue.key.RtkBaseStationKey
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource
import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState
import dji.sdk.keyvalue.value.rtkbasestation.RTKStationConnetState
import dji.sdk.keyvalue.value.rtkmobilestation.GNSSType
import dji.v5.manager.aircraft.rtk.RTKLocationInfo
import dji.v5.manager.aircraft.rtk.RTKLocationInfoListener
import dji.v5.manager.aircraft.rtk.RTKSystemState
import dji.v5.manager.aircraft.rtk.RTKSystemStateListener
import dji.v5.manager.interfaces.IRTKCenter

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.max

import org.koin.java.KoinJavaComponent.inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * _ntripSettings stays null until it is given at create or by updateNtripSettings. setMode uses
 * its nullness to tell missing settings apart from a real failure.
 */
class DjiRtk private constructor(
    private var _ntripSettings: NtripSettings? = null
) : Rtk, AutoCloseable {

    companion object {
        /**
         * The constructor is private, so this factory is the only way to build one, and each call
         * registers its own SDK listeners.
         */
        fun create(ntripSettings: NtripSettings?): Rtk = DjiRtk(ntripSettings)

        /**
         * Replaces the password in the settings copy that gets logged, so that log line does not
         * carry it.
         */
        private const val PASSWORD_STUB = "***"

        private val log: Logger = LoggerFactory.getLogger(DjiRtk::class.java)
    }

    /**
     * Catches failures of launched coroutines, such as the startup setMode, and only logs them,
     * instead of passing them to the thread's default handler.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            log.error("Unhandled RTK exception caught.", exception)
        }
    }

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + exceptionHandler)

    /**
     * Resolved lazily from Koin on first use, which happens in the property initialisers below.
     */
    private val rtkCenter: IRTKCenter by inject(IRTKCenter::class.java)

    private val _isPositioningEnabled = MutableStateFlow(false)
    override val isPositioningEnabled = _isPositioningEnabled.asStateFlow()
    private val _satelliteCount = MutableStateFlow(0)
    override val satelliteCount = _satelliteCount.asStateFlow()

    /**
     * Started eagerly, so mode.value is UNKNOWN only until the SDK first reports a source.
     * updateNtripSettings reads this value, and setMode throws if it is still UNKNOWN.
     */
    override val mode = RtkBaseStationKey.KeyRTKReferenceStationSource.flow()
        .map { DjiRtkReferenceStationSourceAdapter.fromDji(it) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, RtkMode.UNKNOWN)

    private val _disconnectAfterTimeOut = MutableStateFlow(false)
    override val isDisconnectAfterTimeOutEnabled = _disconnectAfterTimeOut.asStateFlow()

    private val _rtkInfo = MutableStateFlow(
        RtkInfo(
            baseStationLocation = Location(),
            mobileStationLocation = Location(),
            heading = 0.0,
            deviation = StandardDeviation(),
            positioning = RtkPositioning.NONE,
            mobileStation1Count = StationSatelliteCount(),
            mobileStation2Count = StationSatelliteCount(),
            baseStationCount = StationSatelliteCount()
        )
    )
    override val rtkInfo = _rtkInfo.asStateFlow()

    /**
     * Per-source summary that state turns into an RtkState. Connected wins over disabled, and the
     * description is used only when neither holds.
     */
    private sealed class DjiRtkService(
        val connected: Boolean,
        val disabled: Boolean,
        val description: String = ""
    ) {
        // A null service state gives connected and disabled false and the unknown details as
        // description, so state becomes RtkState.Other with that text.
        class Ntrip(state: RTKServiceState?) : DjiRtkService(
            connected = state != null && state.isRtkConnected,
            disabled = state != null && state.isRtkDisabled,
            description = state?.description ?: RtkState.Other.unknown.details
        )

        // Built with disabled true by state, so a base station that is not connected reads as
        // RtkState.Disabled.
        class BaseStation(connected: Boolean, disabled: Boolean, description: String = "") :
            DjiRtkService(connected, disabled, description)

        // Both flags are false and the description is empty, so any unmapped source yields
        // RtkState.Other with empty text.
        data object Other : DjiRtkService(connected = false, disabled = false)
    }

    /**
     * combine emits only after every input has emitted once, so until then the value is
     * RtkState.Other.unknown. Sharing starts lazily, at the first collector.
     */
    override val state = combine(
        rtkCenter.listenRTKSystemState(),
        combine(
            RtkBaseStationKey.KeyRTKReferenceStationSource.flow(),
            RtkBaseStationKey.KeyRTKCustomNetworkServiceState.flow(),
            RtkBaseStationKey.KeyRTKBaseStationConnectState.flow()
        ) { source, networkServiceState, baseStationConnectState ->
            when (source) {
                // The custom network service is treated the same as NTRIP and is judged by the
                // custom network service state.
                RTKReferenceStationSource.NTRIP_NETWORK_SERVICE, RTKReferenceStationSource.CUSTOM_NETWORK_SERVICE -> {
                    DjiRtkService.Ntrip(networkServiceState)
                }
                RTKReferenceStationSource.BASE_STATION -> {
                    DjiRtkService.BaseStation(
                        connected = baseStationConnectState == RTKStationConnetState.CONNECTED,
                        disabled = true
                    )
                }
                // A NONE source yields null, which becomes RtkState.Other.unknown below.
                RTKReferenceStationSource.NONE -> null
                else -> DjiRtkService.Other
            }
        }
    ) { systemState, service ->
        when {
            service == null -> RtkState.Other.unknown
            // Carries rtkHealthy from the latest system state, whichever source is connected.
            service.connected -> RtkState.Connected(systemState.rtkHealthy)
            service.disabled -> RtkState.Disabled
            else -> RtkState.Other(service.description)
        }
    }.stateIn(coroutineScope, SharingStarted.Lazily, RtkState.Other.unknown)

    /**
     * Listener objects are kept in fields so close can remove the same instances that init added.
     */
    private val rtkSystemStateListener = RTKSystemStateListener(::onRtkSystemState)
    private val rtkLocationInfoListener = RTKLocationInfoListener(::onRtkLocationInfo)

    private val _rtkServiceState: MutableStateFlow<RTKServiceState?> = MutableStateFlow(null)

    init {
        log.debug("Setting up RTK module.")

        rtkCenter.addRTKSystemStateListener(rtkSystemStateListener)
        rtkCenter.addRTKLocationInfoListener(rtkLocationInfoListener)

        coroutineScope.launch {
            RtkBaseStationKey.KeyRTKCustomNetworkServiceState.flow()
                .collect { state ->
                    log.debug("Custom Network Service State: '{}'", state)
                    _rtkServiceState.value = state
                }
        }

        // Reapplies the aircraft's current mode at startup so stored NTRIP settings take effect.
        // Missing settings are only logged; any other failure reaches exceptionHandler.
        coroutineScope.launch {
            val source = rtkCenter.getRTKReferenceStationSource()
            val mode = source.toMode()

            log.debug("Changed RTK mode to '{}'.", mode)

            try {
                setMode(mode)
            } catch (ex: Rtk.EmptyNtripSettings) {
                log.warn(ex.message)
            }
        }
    }

    /**
     * Runs on each SDK system-state callback and ignores null states. The flags update first. When
     * RTK is off, the satellite count drops to 0 while rtkInfo keeps its last satellite counts.
     */
    private fun onRtkSystemState(systemState: RTKSystemState?) {
        if (systemState == null) return

        log.trace("Received new RTK system state: {}.", systemState)

        _isPositioningEnabled.value = systemState.isRTKEnabled
        _disconnectAfterTimeOut.value = systemState.rtkMaintainAccuracyEnabled

        if (!systemState.isRTKEnabled) {
            _satelliteCount.value = 0

            return
        }

        // Each receiver list fills a fresh counter per constellation. A repeated type keeps its
        // last entry, and a missing list leaves all zeros.
        val mobileStation1Count = StationSatelliteCount()
        systemState.satelliteInfo?.mobileStationReceiver1Info?.forEach { info ->
            when (info.type) {
                GNSSType.GPS -> mobileStation1Count.gps = info.count
                GNSSType.GLONASS -> mobileStation1Count.glonass = info.count
                GNSSType.GALILEO -> mobileStation1Count.galileo = info.count
                GNSSType.BEIDOU -> mobileStation1Count.beidou = info.count
                GNSSType.QZSS -> mobileStation1Count.qzss = info.count
                else -> {
                    log.warn("Unknown satellite type: '{}'!", info.type)
                    // Throwing in any of the three loops ends the callback before rtkInfo or
                    // satelliteCount change for this state.
                    throw IllegalArgumentException("Unknown satellite type: '${info.type}'!")
                }
            }
        }

        val mobileStation2Count = StationSatelliteCount()
        systemState.satelliteInfo?.mobileStationReceiver2Info?.forEach { info ->
            when (info.type) {
                GNSSType.GPS -> mobileStation2Count.gps = info.count
                GNSSType.GLONASS -> mobileStation2Count.glonass = info.count
                GNSSType.GALILEO -> mobileStation2Count.galileo = info.count
                GNSSType.BEIDOU -> mobileStation2Count.beidou = info.count
                GNSSType.QZSS -> mobileStation2Count.qzss = info.count
                else -> {
                    log.warn("Unknown satellite type: '{}'!", info.type)
                    throw IllegalArgumentException("Unknown satellite type: '${info.type}'!")
                }
            }
        }

        val baseStationCount = StationSatelliteCount()
        systemState.satelliteInfo?.baseStationReceiverInfo?.forEach { info ->
            when (info.type) {
                GNSSType.GPS -> baseStationCount.gps = info.count
                GNSSType.GLONASS -> baseStationCount.glonass = info.count
                GNSSType.GALILEO -> baseStationCount.galileo = info.count
                GNSSType.BEIDOU -> baseStationCount.beidou = info.count
                GNSSType.QZSS -> baseStationCount.qzss = info.count
                else -> {
                    log.warn("Unknown satellite type: '{}'!", info.type)
                    throw IllegalArgumentException("Unknown satellite type: '${info.type}'!")
                }
            }
        }

        _rtkInfo.update {
            it.copy(
                mobileStation1Count = mobileStation1Count,
                mobileStation2Count = mobileStation2Count,
                baseStationCount = baseStationCount
            )
        }

        // state is shared lazily, so while nothing collects it, its value stays Other.unknown and
        // base-station satellites are not added.
        val isFixed = state.value.let { it is RtkState.Connected && it.isFixed }

        // Per constellation the larger of the two aircraft receivers counts, QZSS is left out, and
        // base-station satellites join only on a fixed solution. Example: receiver 1 has GPS 10
        // and GLONASS 6, receiver 2 has GPS 12, GLONASS 5 and BeiDou 8, and the solution is not
        // fixed, giving 12 + 6 + 8 + 0 = 26.
        _satelliteCount.value = max(mobileStation1Count.gps, mobileStation2Count.gps) +
                max(mobileStation1Count.glonass, mobileStation2Count.glonass) +
                max(mobileStation1Count.beidou, mobileStation2Count.beidou) +
                max(mobileStation1Count.galileo, mobileStation2Count.galileo) +
                if (isFixed) baseStationCount.allSatellites else 0
    }

    /**
     * Runs on each location callback and replaces the location, heading, deviation and positioning
     * of rtkInfo in one update. It keeps the satellite counts written by onRtkSystemState.
     */
    private fun onRtkLocationInfo(info: RTKLocationInfo?) {
        if (info == null) return

        val rtkLocation = info.rtkLocation
        // A missing location part becomes a default Location rather than keeping the previous fix.
        val baseStationLocation = if (rtkLocation?.baseStationLocation != null) {
            Location(
                rtkLocation.baseStationLocation.latitude,
                rtkLocation.baseStationLocation.longitude,
                rtkLocation.baseStationLocation.altitude
            )
        } else Location()
        val mobileStationLocation = if (rtkLocation?.mobileStationLocation != null) {
            Location(
                rtkLocation.mobileStationLocation.latitude,
                rtkLocation.mobileStationLocation.longitude,
                rtkLocation.mobileStationLocation.altitude
            )
        } else Location()
        // Each null deviation component reads as 0.0, and a null rtkLocation gives the default
        // StandardDeviation.
        val deviation = if (rtkLocation != null) {
            StandardDeviation(
                rtkLocation.stdLongitude?.toDouble() ?: 0.0,
                rtkLocation.stdLatitude?.toDouble() ?: 0.0,
                rtkLocation.stdAltitude?.toDouble() ?: 0.0
            )
        } else {
            StandardDeviation()
        }
        val positioning = if (rtkLocation != null) {
            // An UNKNOWN solution makes the adapter throw, so this callback publishes nothing for
            // that update.
            DjiRtkPositioningSolutionAdapter.toRtkPositioning(rtkLocation.positioningSolution)
        } else RtkPositioning.NONE

        // A null realHeading is stored as 0.0.
        _rtkInfo.update { it.copy(
            baseStationLocation = baseStationLocation,
            mobileStationLocation = mobileStationLocation,
            heading = info.realHeading ?: 0.0,
            deviation = deviation,
            positioning = positioning
        ) }
    }

    /**
     * Only forwards the flag to the aircraft. isPositioningEnabled changes when the next system
     * state reports it.
     */
    override suspend fun enablePositioning(enabled: Boolean) {
        log.debug("Changing enable RTK positioning to '{}'.", enabled)
        rtkCenter.setAircraftRTKModuleEnabled(enabled)
    }

    @Throws(Rtk.EmptyNtripSettings::class)
    override suspend fun updateNtripSettings(ntripSettings: NtripSettings) {
        // Logs a copy with the password masked, while the stored settings keep the real one.
        log.debug("Updating NTRIP settings: {}", ntripSettings.copy(password = PASSWORD_STUB))

        // Stored before the mode is reapplied, so even if setMode throws, later NTRIP starts use
        // these settings.
        _ntripSettings = ntripSettings
        // Updating mode will result in applying the new settings.
        setMode(mode.value)
    }

    /**
     * Maps a mode to SDK calls and throws for UNKNOWN. It does not set mode itself, which follows
     * from the reference-source key flow.
     */
    @Throws(Rtk.EmptyNtripSettings::class)
    override suspend fun setMode(mode: RtkMode) {
        log.debug("Switching to '{}' mode.", mode)

        when (mode) {
            // NONE turns positioning off before clearing the reference source.
            RtkMode.NONE -> {
                enablePositioning(false)
                rtkCenter.setRTKReferenceStationSource(RTKReferenceStationSource.NONE)
            }
            RtkMode.NTRIP -> {
                try {
                    // With no stored settings, a default NtripSettings is tried anyway.
                    DjiNtripService.startService(_ntripSettings ?: NtripSettings())
                } catch (ex: Throwable) {
                    // If settings exist, the original failure is rethrown. If none were stored,
                    // any failure becomes Rtk.EmptyNtripSettings.
                    throw _ntripSettings?.let { ex } ?: Rtk.EmptyNtripSettings()
                }
            }
            RtkMode.D_RTK -> {
                // Do not need to do anything.
            }
            // At startup, toMode produces UNKNOWN for every unsupported reference source, so that
            // case ends here.
            RtkMode.UNKNOWN -> throw IllegalArgumentException("Cannot switch to Unknown mode.")
        }
    }

    /**
     * As with enablePositioning, the exposed flag follows the next system state, which reports it
     * as rtkMaintainAccuracyEnabled.
     */
    override suspend fun enableDisconnectAfterTimeOut(enabled: Boolean) {
        log.debug("Changing disconnect after time out to '{}'.", enabled)
        rtkCenter.setRTKMaintainAccuracyEnabled(enabled)
    }

    override fun close() {
        log.debug("Closing RTK module.")

        // Listeners are removed first so no callback writes into rtkInfo after it is reset below.
        rtkCenter.removeRTKSystemStateListener(rtkSystemStateListener)
        rtkCenter.removeRTKLocationInfoListener(rtkLocationInfoListener)

        // Stops all coroutines started by this object.
        coroutineScope.cancel()

        // Reset flows.
        _rtkInfo.update {
            // Same defaults as at construction. The other flows keep their last values.
            RtkInfo(
                baseStationLocation = Location(),
                mobileStationLocation = Location(),
                heading = 0.0,
                deviation = StandardDeviation(),
                positioning = RtkPositioning.NONE,
                mobileStation1Count = StationSatelliteCount(),
                mobileStation2Count = StationSatelliteCount(),
                baseStationCount = StationSatelliteCount()
            )
        }

        log.debug("RTK object closed.")
    }
}

/**
 * Only NONE and NTRIP_NETWORK_SERVICE map to a usable mode. Every other source, including
 * CUSTOM_NETWORK_SERVICE and BASE_STATION, becomes UNKNOWN, so setMode rejects it at startup.
 */
private fun RTKReferenceStationSource.toMode(): RtkMode = when (this) {
    RTKReferenceStationSource.NONE -> RtkMode.NONE
    RTKReferenceStationSource.NTRIP_NETWORK_SERVICE -> RtkMode.NTRIP
    else -> RtkMode.UNKNOWN
}
