package com.dalrevo.companion.facade.dji.modern.vehicle

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.dalrevo.companion.AppStart
import com.dalrevo.companion.createAppComposeRule
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.skyhubStatus
import com.dalrevo.skyhub.protocol.onboard.OnboardMessage
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.value.flightcontroller.FlightMode
import dji.v5.manager.ConnectedAircraft
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.payload.PayloadCenter
import dji.v5.manager.aircraft.payload.PayloadIndexType
import dji.v5.manager.aircraft.payload.PayloadManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A Skyhub payload on the stand-in aircraft's payload port, as the started app links it. */
@RunWith(RobolectricTestRunner::class)
class DjiSkyhubTest {

    @get:Rule
    val app = AppStart()

    // Drives the screens' frames and animations.
    @get:Rule
    val compose = createAppComposeRule()

    /**
     * Cast to PayloadManager so the test can attach, detach, feed frames and read what was sent.
     */
    private val port = PayloadCenter.getInstance().payloadManager[PayloadIndexType.LEFT_OR_MAIN] as PayloadManager

    /** Puts a Skyhub on the aircraft of the started app once it has connected. */
    private fun aircraftWithSkyhub(): Aircraft {
        val aircraft = app.aircraft()
        port.attach("SkyHub 3")
        // The Skyhub's controller appears only after the app has linked the attached payload.
        app.await { aircraft.skyhub!!.controller.value != null }
        return aircraft
    }

    /** The payload repeats its statuses, as it does in flight, until [done]. */
    private fun report(vararg frames: ByteArray, done: () -> Boolean) = app.await {
        frames.forEach(port::receive)
        done()
    }

    /**
     * Runs a ground-station command by name. The !! throws if the aircraft does not offer that
     * command.
     */
    private fun Aircraft.run(command: String, args: JsonObject = JsonObject(emptyMap())) = runBlocking {
        commands[command]!!.execute(args)
    }

    @Test
    fun aTerrainFollowingRouteRunsOnTheSkyhub() {
        app.runSplash()
        val aircraft = aircraftWithSkyhub()
        val execution = aircraft.missionExecutor.executionState
        // Terrain following configured with no route, Grasshopper idle: the Skyhub's own executor
        // knows its state once both statuses have come through.
        report(skyhubStatus(1, 1, 0), skyhubStatus(2, 0, 0)) {
            aircraft.skyhub!!.missionExecutor.executionState.value == MissionExecutionState.NotExecuting
        }

        // Two moves 0.0002° and 0.0004° north of the same longitude, given in radians with terrain
        // following on.
        aircraft.run("mission_upload", buildJsonObject {
            put("route_id", 7)
            put("route_name", "ridge")
            put("altitude_origin", 1837.0)
            put("terrain_following", true)
            putJsonArray("subcommands") {
                for (north in listOf(0.0002, 0.0004)) addJsonObject {
                    put("type", "move")
                    put("latitude", Math.toRadians(46.775536 + north))
                    put("longitude", Math.toRadians(8.344837))
                    put("altitude_amsl", 1870.0)
                    put("speed", 5.0)
                }
            }
        })
        // Everything sent to the payload during upload is expected to be a ROUTE message.
        assertTrue(port.sentData.isNotEmpty() && port.sentData.all { it[0].toInt() == OnboardMessage.ROUTE })

        // The auto command is only sent once the flight controller allows switching to auto.
        app.await { aircraft.flightController.maySwitchToAuto.value }
        aircraft.run("auto")
        // Starting goes out to the payload as a START_MISSION frame.
        assertArrayEquals(byteArrayOf(OnboardMessage.START_MISSION.toByte(), 1), port.sentData.last())

        // The payload's statuses drive the route's state.
        report(skyhubStatus(1, 2, 2), skyhubStatus(2, 0, 0)) { execution.value is MissionExecutionState.Executing }
        app.await { aircraft.flightController.mayPause.value }
        aircraft.run("mission_pause")
        assertArrayEquals(byteArrayOf(OnboardMessage.PAUSE_MISSION.toByte(), 1), port.sentData.last())
        // A single status is enough for the route to show as paused.
        report(skyhubStatus(1, 2, 3)) { execution.value is MissionExecutionState.Paused }
    }

    @Test
    fun losingTheSkyhubInVirtualStickFlightWarnsAndItsButtonsTakeControlBack() {
        // The main screen is started here, unlike the other test, because the warning dialog is
        // read from the screens.
        app.startMain()
        val aircraft = aircraftWithSkyhub()
        val autopilot = aircraft.autopilot
        fun flightMode(mode: FlightMode) =
            KeyManager.getInstance().setValue(KeyTools.createKey(FlightControllerKey.KeyFlightMode), mode, null)
        fun warning() = compose.onAllNodesWithText("Connection with SkyHub lost").fetchSemanticsNodes().isNotEmpty()
        // Limited to dialog nodes so that a button with the same text elsewhere on screen is not
        // pressed.
        fun press(button: String) = compose.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()

        app.await { autopilot.state.value == AutopilotState.StandingBy(true) }
        runBlocking { autopilot.takeoff() }
        app.await { autopilot.state.value == AutopilotState.Hovering(controllable = true) }
        // The Skyhub flies the aircraft through virtual stick.
        flightMode(FlightMode.VIRTUAL_STICK)
        app.await { autopilot.state.value == AutopilotState.Guided(AutopilotState.Guided.Owner.Skyhub) }
        assertFalse(warning())

        port.detach()
        app.await { warning() }
        // Manual control: virtual stick is taken and handed back to the remote controller.
        press("Manual control")
        app.await { !warning() }
        // Manual control is expected to leave the aircraft in GPS_NORMAL mode.
        assertEquals(FlightMode.GPS_NORMAL, ConnectedAircraft.value(FlightControllerKey.KeyFlightMode))
        app.await { autopilot.state.value == AutopilotState.Hovering(controllable = true) }

        // Lost again: the warning is back, and return to home starts the aircraft's go-home.
        flightMode(FlightMode.VIRTUAL_STICK)
        app.await { warning() }
        // While the second warning shows, the aircraft hovers without being controllable.
        assertEquals(AutopilotState.Hovering(controllable = false), autopilot.state.value)
        press("Return to home")
        app.await { !warning() }
        // Return to home is expected to put the aircraft in GO_HOME mode.
        assertEquals(FlightMode.GO_HOME, ConnectedAircraft.value(FlightControllerKey.KeyFlightMode))
    }
}
