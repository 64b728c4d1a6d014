/*
 * Flies the connected aircraft's autopilot through takeoff, return home, hold and landing. After
 * each command the test checks the flight controller key the command set and the AutopilotState it
 * leads to. Each step waits for its state before the next command, because every command acts on
 * the state reached by the one before.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.facade.vehicle.AutopilotState
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.flightcontroller.FlightMode
import dji.v5.manager.ConnectedAircraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DjiAutopilotTest {

    @get:Rule
    val standIn = StandInApp()

    @Test
    fun takeoffReturnHomeAndLandDriveTheFlightAndHoldIsRefusedWhereItHasNoMeaning() {
        val autopilot = standIn.aircraft().autopilot
        standIn.await(autopilot.state) { it == AutopilotState.StandingBy(true) }
        // Hold is refused while standing by and while hovering; in this sequence it is accepted
        // only during return to home.
        assertThrows(IllegalStateException::class.java) { runBlocking { autopilot.hold() } }

        runBlocking { autopilot.takeoff() }
        // Takeoff turns the motors on at once, while the state reaches hovering only later and has
        // to be awaited.
        assertEquals(true, ConnectedAircraft.value(FlightControllerKey.KeyAreMotorsOn))
        standIn.await(autopilot.state) { it == AutopilotState.Hovering(controllable = true) }
        assertThrows(IllegalStateException::class.java) { runBlocking { autopilot.hold() } }

        runBlocking { autopilot.returnHome() }
        assertEquals(FlightMode.GO_HOME, ConnectedAircraft.value(FlightControllerKey.KeyFlightMode))
        standIn.await(autopilot.state) { it == AutopilotState.ReturningToHome }
        // Hold during ReturningToHome brings the aircraft back to controllable hovering.
        runBlocking { autopilot.hold() }
        standIn.await(autopilot.state) { it == AutopilotState.Hovering(controllable = true) }

        runBlocking { autopilot.land() }
        assertEquals(FlightMode.AUTO_LANDING, ConnectedAircraft.value(FlightControllerKey.KeyFlightMode))
        // Landing ends in StandingBy with any argument, after which the aircraft no longer reports
        // flying.
        standIn.await(autopilot.state) { it is AutopilotState.StandingBy }
        assertEquals(false, ConnectedAircraft.value(FlightControllerKey.KeyIsFlying))
    }
}
