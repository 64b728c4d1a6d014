/*
 * Runs the app with its telemetry transmitter against a UcsServerStandIn, reached through a
 * loopback discovery address written to the app's DataStore, and checks what the server sees. It
 * checks that the vehicle registers with its command list and that telemetry arrives. It also
 * checks that server commands drive the waypoint mission state and flight mode reported by the DJI
 * SDK classes. The route's eight waypoints step 0.0002° north each, and 1877 m minus the 1837 m
 * origin gives the 40 m height. send waits until the server marks a command available, and
 * waypointState reads the mission state by adding and removing a listener.
 */
package com.dalrevo.companion.service

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.AppStart
import com.dalrevo.companion.Application
import com.dalrevo.companion.createAppComposeRule
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.PreferencesConstants
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.value.flightcontroller.FlightMode
import dji.v5.manager.ConnectedAircraft
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ucs.server.UcsServerStandIn

/** The ground station's view of the app: the UgCS stand-in and the aircraft of the drone stand-in. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTransmitterTest {

    @get:Rule
    val app = AppStart()

    // Drives the screens' frames and animations.
    @get:Rule
    val compose = createAppComposeRule()

    private val server = UcsServerStandIn(users = emptyMap(), discoveryPort = 0)

    /**
     * A new server is built for each test and closed after it.
     */
    @After
    fun tearDown() = server.close()

    /**
     * single fails unless the command is listed exactly once.
     */
    private fun available(vehicle: String, command: String) =
        server.commands(vehicle).single { it["name"] == JsonPrimitive(command) }["available"] == JsonPrimitive(true)

    private fun send(vehicle: String, command: String, args: JsonObject = JsonObject(emptyMap())): JsonObject {
        // Waiting for availability first keeps the command from being sent before the server
        // accepts it. The server's reply is returned whole.
        app.await { available(vehicle, command) }
        return server.sendCommand(vehicle, command, args)
    }

    /**
     * Relies on the listener being called at once, during registration, with the current state.
     * Otherwise state stays null and !! fails.
     */
    private fun waypointState(): WaypointMissionExecuteState {
        var state: WaypointMissionExecuteState? = null
        val listener = WaypointMissionExecuteStateListener { state = it }
        WaypointMissionManager.getInstance().addWaypointMissionExecuteStateListener(listener)
        WaypointMissionManager.getInstance().removeWaypointMissionExecuteStateListener(listener)
        return state!!
    }

    // Eight waypoints north of the aircraft, 40 m above its takeoff point.
    private val route = Json.parseToJsonElement(
        """{"route_id": 7, "route_name": "north", "altitude_origin": 1837.0, "subcommands": [${
            (1..8).joinToString { """{"type": "move", "latitude": ${Math.toRadians(46.775536 + it * 0.0002)}, "longitude": ${Math.toRadians(8.344837)}, "altitude_amsl": 1877.0, "speed": 5.0}""" }
        }]}"""
    ).jsonObject

    /** Starts the app with its telemetry service; returns the vehicle once the ground station has it. */
    private fun startApp(): String {
        // The discovery address must be in the DataStore before startMain, so it is written first
        // and blocks until saved.
        val context = ApplicationProvider.getApplicationContext<Application>()
        runBlocking {
            context.dataStore.edit {
                it[PreferencesConstants.ucsDiscoveryAddress] = "${InetAddress.getLoopbackAddress().hostAddress}:${server.discoveryPort}"
            }
        }
        // The result of startMain is handed to startTransmitter.
        app.startTransmitter(app.startMain())
        val vehicle = "DJI Matrice 350 RTK STANDIN-FC-0001"
        // Waits until the server lists exactly this one vehicle name.
        app.await { server.vehicles() == listOf(vehicle) }
        return vehicle
    }

    @Test
    fun theAircraftRegistersSendsTelemetryAndFliesTheGroundStationsCommands() {
        val vehicle = startApp()
        // The list is compared in order, so both the order of the commands and their count are
        // checked.
        assertEquals(
            listOf("mission_upload", "auto", "mission_pause", "mission_resume", "manual", "return_to_home", "land_command", "takeoff_command", "switch_distance_check"),
            server.commands(vehicle).map { it["name"]!!.jsonPrimitive.content }
        )
        // Telemetry counts as arrived once the latitude key holds a number.
        app.await { server.telemetry(vehicle)["FlightController.0.latitude"]?.jsonPrimitive?.doubleOrNull != null }

        // The result must be of type mission_uploaded and carry route_id 7, the same as the route
        // that was sent.
        val uploaded = send(vehicle, "mission_upload", route).getValue("result").jsonObject
        assertEquals("mission_uploaded", uploaded["type"]!!.jsonPrimitive.content)
        assertEquals(7, uploaded["route_id"]!!.jsonPrimitive.int)
        assertEquals(WaypointMissionExecuteState.READY, waypointState())

        // Each command is checked against the mission state: auto gives EXECUTING, pause gives
        // INTERRUPTED, resume gives EXECUTING again, and manual gives READY.
        send(vehicle, "auto")
        assertEquals(WaypointMissionExecuteState.EXECUTING, waypointState())
        send(vehicle, "mission_pause")
        assertEquals(WaypointMissionExecuteState.INTERRUPTED, waypointState())
        send(vehicle, "mission_resume")
        assertEquals(WaypointMissionExecuteState.EXECUTING, waypointState())
        send(vehicle, "manual")
        assertEquals(WaypointMissionExecuteState.READY, waypointState())
        send(vehicle, "return_to_home")
        // return_to_home is checked on the flight mode rather than on the mission state.
        assertEquals(FlightMode.GO_HOME, ConnectedAircraft.value(FlightControllerKey.KeyFlightMode))

        // takeoff_command is sent straight through sendCommand, without waiting for it to become
        // available. The refusal comes back as an error field in the reply, not as an exception.
        assertEquals(
            "Command 'takeoff_command' is not available now.",
            server.sendCommand(vehicle, "takeoff_command")["error"]!!.jsonPrimitive.content
        )
    }

    @Test
    fun theUploadStatusReachesTheVehicleLogAtTheGroundStation() {
        val vehicle = startApp()
        send(vehicle, "mission_upload", route)
        // The upload status reaches the server as a log entry with this exact message.
        app.await { server.log(vehicle).any { it["message"] == JsonPrimitive("Route uploaded to the flight controller.") } }
    }
}
