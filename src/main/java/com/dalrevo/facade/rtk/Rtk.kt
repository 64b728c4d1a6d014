/*
 * Describes an RTK positioning service. Its connection state, mode, satellite count and settings
 * are exposed as state flows, and changes go through suspend calls. The fix type is computed from
 * state alone.
 */
package com.dalrevo.facade.rtk

import com.dalrevo.vsm.telemetry.known.GpsFixType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

interface Rtk {

    val state: StateFlow<RtkState>

    val mode: StateFlow<RtkMode>

    val satelliteCount: StateFlow<Int>

    val rtkInfo: StateFlow<RtkInfo>

    val isPositioningEnabled: StateFlow<Boolean?>

    val isDisconnectAfterTimeOutEnabled: StateFlow<Boolean?>

    /**
     * The fix RTK gives: RTK_FIXED while connected with a fixed solution, otherwise none (null).
     */
    val fixType: Flow<GpsFixType?>
        get() = state.map { if (it is RtkState.Connected && it.isFixed) GpsFixType.RTK_FIXED else null }

    /**
     * Declared to throw EmptyNtripSettings, the same exception that updateNtripSettings may raise.
     */
    @Throws(EmptyNtripSettings::class)
    suspend fun setMode(mode: RtkMode)

    suspend fun enablePositioning(enabled: Boolean)

    suspend fun enableDisconnectAfterTimeOut(enabled: Boolean)

    @Throws(EmptyNtripSettings::class)
    suspend fun updateNtripSettings(ntripSettings: NtripSettings)

    class EmptyNtripSettings : Exception("Unknown or empty NTRIP settings. Please update it!")
}
