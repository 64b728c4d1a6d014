/*
 * Tests the RC link that StandInApp starts. It checks that the link exposes the connected
 * aircraft, that it builds a new remote controller each time the RC reports its serial and
 * connection, and that it refuses a second SDK initialization. The rule gives each test a fresh
 * link and resets the per-process SDK state afterward.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.companion.facade.dji.modern.vehicle.DjiAircraftModel
import com.dalrevo.companion.facade.dji.modern.vehicle.DjiRcLink
import com.dalrevo.companion.facade.dji.modern.vehicle.DjiRemoteController
import com.dalrevo.facade.settings.AppSettings
import dji.sdk.keyvalue.key.RemoteControllerKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RcLinkTest {

    @get:Rule
    val standIn = StandInApp()

    @Test
    fun theConnectedAircraftShowsUpThroughTheRcLink() {
        val aircraft = standIn.aircraft()

        assertEquals("STANDIN-FC-0001", aircraft.sn)
        assertTrue(aircraft.model is DjiAircraftModel.DjiMatrice350RTK)
    }

    @Test
    fun aRemoteControllerComesOnceTheRcReportsConnectionAndSerial() {
        val link = standIn.rcLink
        // Each round first reports disconnection and waits for no controller. That way the second
        // serial can only pass if a new controller replaces the old one. The serial is set before
        // the connection turns true.
        for (serial in listOf("STANDIN-RC-0002", "STANDIN-RC-0001")) {
            standIn.report(RemoteControllerKey.KeyConnection, false)
            standIn.await(link.rc) { it == null }
            standIn.report(RemoteControllerKey.KeySerialNumber, serial)
            standIn.report(RemoteControllerKey.KeyConnection, true)
            standIn.await(link.rc) { (it as DjiRemoteController?)?.sn == serial }
        }
    }

    @Test
    fun theSdkIsInitializedOncePerProcess() {
        // Reading rcLink forces the lazy link to be created, which initializes the SDK. The direct
        // initialize call is then the second one and must throw.
        standIn.rcLink
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { DjiRcLink.initialize(standIn.app, AppSettings("test", null), emptyList()) }
        }
        assertEquals("Dji SDK is already initialized.", error.message)
    }
}
