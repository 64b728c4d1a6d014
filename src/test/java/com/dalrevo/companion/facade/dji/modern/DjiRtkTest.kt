/*
 * Tests DjiRtk on the connected aircraft. Mode changes switch the reference station source key,
 * NTRIP settings lead to a connected state, and the RTK fix and its loss reach the flight
 * controller's GPS fix. The RTK also goes away when the aircraft disconnects, and failures carry
 * readable messages. Before each test the aircraft connects with NTRIP already running, so every
 * RTK starts in NTRIP mode, disabled for lack of a caster; started waits for that state before a
 * test acts.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.companion.facade.dji.modern.rtk.DjiRtk
import com.dalrevo.facade.rtk.NtripSettings
import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.rtk.RtkMode
import com.dalrevo.facade.rtk.RtkState
import com.dalrevo.vsm.telemetry.known.GpsFixType
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.RtkBaseStationKey
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource
import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState
import dji.v5.manager.ConnectedAircraft
import dji.v5.manager.aircraft.rtk.RTKCenter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DjiRtkTest {

    @get:Rule
    val standIn = StandInApp()

    /**
     * Settings with which NTRIP reaches Connected; the same settings with an empty mount point are
     * rejected.
     */
    private val caster = NtripSettings("caster.example.com", 2101, "user", "secret", "MOUNT")

    /**
     * Sets both keys that make the aircraft report an NTRIP network service that is transmitting.
     */
    private fun ntripRunning() {
        ConnectedAircraft.set(RtkBaseStationKey.KeyRTKReferenceStationSource, RTKReferenceStationSource.NTRIP_NETWORK_SERVICE)
        ConnectedAircraft.set(RtkBaseStationKey.KeyRTKCustomNetworkServiceState, RTKServiceState.TRANSMITTING)
    }

    /** An RTK as it starts: it reapplies the aircraft's NTRIP mode, and with no caster the service stops. */
    private fun started(rtk: Rtk): Rtk {
        standIn.await(rtk.state) { it == RtkState.Disabled }
        standIn.await(rtk.mode) { it == RtkMode.NTRIP }
        return rtk
    }

    @Before
    fun connectTheAircraftWithNtripRunning() {
        // ntripRunning is passed to connectWith, so the keys are set as the aircraft connects.
        standIn.connectWith(::ntripRunning)
    }

    @Test
    fun theModeSwitchesTheReferenceSourceAndNtripConnects() {
        // aircraft.rtk holds null until an RTK exists; filterNotNull waits for the first one.
        val rtk = started(standIn.await(standIn.aircraft().rtk.filterNotNull()))

        runBlocking { rtk.updateNtripSettings(caster) }
        standIn.await(rtk.state) { it is RtkState.Connected }
        runBlocking { rtk.setMode(RtkMode.NONE) }
        // setMode writes the source key before it returns, while the mode flow follows later and
        // is awaited.
        assertEquals(RTKReferenceStationSource.NONE, ConnectedAircraft.value(RtkBaseStationKey.KeyRTKReferenceStationSource))
        standIn.await(rtk.mode) { it == RtkMode.NONE }

        runBlocking { rtk.setMode(RtkMode.NTRIP) }
        assertEquals(RTKReferenceStationSource.NTRIP_NETWORK_SERVICE, ConnectedAircraft.value(RtkBaseStationKey.KeyRTKReferenceStationSource))
        standIn.await(rtk.state) { it is RtkState.Connected }
    }

    @Test
    fun theRtkIsClosedWhenTheAircraftDisconnects() {
        val aircraft = standIn.aircraft()
        standIn.await(aircraft.rtk.filterNotNull())
        // Reporting the connection key as false makes the aircraft drop its RTK; it is reported
        // true again, so the aircraft is connected when the test ends.
        standIn.report(FlightControllerKey.KeyConnection, false)
        standIn.await(aircraft.rtk) { it == null }
        standIn.report(FlightControllerKey.KeyConnection, true)
    }

    @Test
    fun theRtkFixGivesWayToTheGpsFixWhenTheModuleGoes() {
        val aircraft = standIn.aircraft()
        val rtk = started(standIn.await(aircraft.rtk.filterNotNull()))
        runBlocking {
            rtk.updateNtripSettings(caster)
            rtk.enablePositioning(true)
        }
        // With NTRIP connected and positioning enabled the fix is RTK_FIXED; after the RTKCenter
        // reset it falls back to FIX_3D from GPS.
        standIn.await(aircraft.flightController.gpsFix) { it == GpsFixType.RTK_FIXED }
        RTKCenter.getInstance().reset(false, null)
        standIn.await(aircraft.flightController.gpsFix) { it == GpsFixType.FIX_3D }
    }

    @Test
    fun ntripFailuresAreToldInWords() {
        // The aircraft's own RTK is started first, then ntripRunning sets the keys again for a
        // second RTK from DjiRtk.create(null), which starts with no caster.
        started(standIn.await(standIn.aircraft().rtk.filterNotNull()))
        ntripRunning()
        val rtk = started(DjiRtk.create(null))
        try {
            // UNKNOWN mode is refused, NTRIP with no settings raises EmptyNtripSettings, and an
            // empty mount point gives "Invalid parameters."
            assertEquals("Cannot switch to Unknown mode.", assertThrows(IllegalArgumentException::class.java) {
                runBlocking { rtk.setMode(RtkMode.UNKNOWN) }
            }.message)
            assertEquals("Unknown or empty NTRIP settings. Please update it!", assertThrows(Rtk.EmptyNtripSettings::class.java) {
                runBlocking { rtk.setMode(RtkMode.NTRIP) }
            }.message)
            assertEquals("Invalid parameters.", assertThrows(IllegalArgumentException::class.java) {
                runBlocking { rtk.updateNtripSettings(caster.copy(mountPoint = "")) }
            }.message)
        } finally {
            (rtk as AutoCloseable).close()
        }
    }
}
