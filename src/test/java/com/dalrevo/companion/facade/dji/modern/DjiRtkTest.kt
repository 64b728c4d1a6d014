package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.companion.facade.dji.modern.rtk.DjiRtk
import com.dalrevo.facade.rtk.NtripSettings
import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.rtk.RtkMode
import com.dalrevo.facade.rtk.RtkState
import dji.sdk.keyvalue.key.RtkBaseStationKey
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource
import dji.v5.manager.ConnectedAircraft
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DjiRtkTest {

    private val caster = NtripSettings("caster.example.com", 2101, "user", "secret", "MOUNT")

    @Test
    fun theModeSwitchesTheReferenceSourceAndNtripConnects() {
        val rtk = StandInApp.await(StandInApp.aircraft().rtk.filterNotNull())
        runBlocking {
            rtk.setMode(RtkMode.NONE)
            rtk.updateNtripSettings(caster)
            rtk.setMode(RtkMode.NTRIP)
        }
        assertEquals(RTKReferenceStationSource.NTRIP_NETWORK_SERVICE, ConnectedAircraft.value(RtkBaseStationKey.KeyRTKReferenceStationSource))
        StandInApp.await(rtk.mode) { it == RtkMode.NTRIP }
        StandInApp.await(rtk.state) { it is RtkState.Connected }

        runBlocking { rtk.setMode(RtkMode.NONE) }
        StandInApp.await(rtk.mode) { it == RtkMode.NONE }
    }

    @Test
    fun ntripFailuresAreToldInWords() {
        StandInApp.rcLink
        val rtk = DjiRtk.create(null)
        try {
            StandInApp.await(rtk.mode) { it != RtkMode.UNKNOWN }
            assertEquals("Cannot switch to Unknown mode.", assertThrows(IllegalArgumentException::class.java) {
                runBlocking { rtk.setMode(RtkMode.UNKNOWN) }
            }.message)
            assertEquals("Unknown or empty NTRIP settings. Please update it!", assertThrows(Rtk.EmptyNtripSettings::class.java) {
                runBlocking { rtk.setMode(RtkMode.NTRIP) }
            }.message)
            assertEquals("Invalid parameters.", assertThrows(IllegalArgumentException::class.java) {
                runBlocking { rtk.updateNtripSettings(caster.copy(mountPoint = "")); rtk.setMode(RtkMode.NTRIP) }
            }.message)
        } finally {
            (rtk as AutoCloseable).close()
        }
    }
}
