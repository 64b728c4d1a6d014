package com.dalrevo.facade.rtk

import kotlinx.coroutines.flow.StateFlow

interface Rtk {

    val state: StateFlow<RtkState>

    val mode: StateFlow<RtkMode>

    val satelliteCount: StateFlow<Int>

    val rtkInfo: StateFlow<RtkInfo>

    val isPositioningEnabled: StateFlow<Boolean?>

    val isDisconnectAfterTimeOutEnabled: StateFlow<Boolean?>

    @Throws(EmptyNtripSettings::class)
    suspend fun setMode(mode: RtkMode)

    suspend fun enablePositioning(enabled: Boolean)

    suspend fun enableDisconnectAfterTimeOut(enabled: Boolean)

    @Throws(EmptyNtripSettings::class)
    suspend fun updateNtripSettings(ntripSettings: NtripSettings)

    class EmptyNtripSettings : Exception("Unknown or empty NTRIP settings. Please update it!")
}
