/*
 * End-to-end tests of UcsFacade against a UcsServerStandIn on the loopback address. Each test
 * connects a facade in a background IO coroutine and registers a vehicle offering upload, auto and
 * hold commands. It polls the server until that command list appears, then sends commands or
 * telemetry and checks replies, errors and facade events. The tests share facades, scope and
 * server, which tearDown closes. autoRuns and holdRuns count command runs, and mayPause decides
 * whether the hold command is available.
 */
package ucs.vsm.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ucs.server.UcsServerStandIn
import ucs.vsm.sdk.commands.Interactive
import ucs.vsm.sdk.commands.UploadResult
import ucs.vsm.sdk.commands.asCommandList
import ucs.vsm.sdk.commands.commandAuto
import ucs.vsm.sdk.commands.commandHold
import ucs.vsm.sdk.commands.commandUpload
import java.net.InetAddress
import java.net.InetSocketAddress

// Robolectric only because coroutines look for android.os.Build, which a plain JVM run breaks
// for the Robolectric tests that follow in the same JVM.
@RunWith(RobolectricTestRunner::class)
class UcsFacadeTest {

    private val server = UcsServerStandIn(users = emptyMap(), discoveryPort = 0)
    private val scope = CoroutineScope(Dispatchers.IO)
    private val facades = mutableListOf<UcsFacade>()

    /**
     * Each run of a command appends one Unit, so the size of the list is the run count.
     */
    private val autoRuns = mutableListOf<Unit>()
    private val holdRuns = mutableListOf<Unit>()
    private val mayPause = MutableStateFlow(false)

    private val vehicle = object : Interactive {
        override val commands = listOf(
            commandUpload { args -> UploadResult(args.routeId, null, "Route ${args.routeName} uploaded.") },
            commandAuto { autoRuns += Unit },
            commandHold(mayPause) { holdRuns += Unit },
        ).asCommandList()
    }

    private fun connectedFacade(): UcsFacade = UcsFacade().also { facade ->
        facades += facade
        // connect runs in the background, and runCatching swallows any failure, including the one
        // when tearDown cancels the scope. A failed connection therefore shows only as a timeout
        // in await.
        scope.launch { runCatching { facade.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), server.port), PeerVersion(6, 1, 0, "")) } }
    }

    /**
     * Polls every 20 ms and throws IllegalStateException "Timed out." once 10 seconds have passed.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out." }
            Thread.sleep(20)
        }
    }

    /**
     * From the test's view, registration is done once the server holds a non-empty command list
     * for NAME.
     */
    private fun registered(): UcsFacade = connectedFacade().also {
        it.registerVehicle(NAME, vehicle)
        await { server.commands(NAME).isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Facades are closed first, then the scope running their connect calls is cancelled, then
        // the server is closed.
        facades.forEach { it.close() }
        scope.cancel()
        server.close()
    }

    @Test
    fun registersTheVehicleWithItsCommandsAndTheirAvailability() {
        val facade = registered()

        assertEquals(listOf("mission_upload", "auto", "mission_pause"), server.commands(NAME).map { it["name"]!!.jsonPrimitive.content })
        // The upload command's description sent to the server names a "move" subcommand.
        assertTrue(server.commands(NAME)[0]["subcommands"].toString().contains("\"move\""))
        assertEquals(UcsFacade.Event.VehicleRegistered(NAME), runBlocking { withTimeout(5_000) { facade.events.first() } })
        // auto turns available with no action by the test, while mission_pause does so only after
        // mayPause turns true. So availability changes reach the server after registration.
        await { server.commands(NAME)[1]["available"] == JsonPrimitive(true) }
        mayPause.value = true
        await { server.commands(NAME)[2]["available"] == JsonPrimitive(true) }
    }

    @Test
    fun missionUploadReturnsTheUploadedRouteWithItsActionsMap() {
        registered()
        val route = Json.parseToJsonElement(
            """{"route_id": 42, "route_name": "Field", "altitude_origin": 100.0, "subcommands": [
                {"type": "move", "latitude": 0.99, "longitude": 0.43, "altitude_amsl": 150.0, "speed": 5.0},
                {"type": "wait", "time": 2.0},
                {"type": "move", "latitude": 0.991, "longitude": 0.431, "altitude_amsl": 150.0, "speed": 5.0}]}"""
        ).jsonObject

        // The subcommands are move at index 0, wait at index 1 and move at index 2.
        val result = server.sendCommand(NAME, "mission_upload", route).getValue("result").jsonObject

        assertEquals("mission_uploaded", result["type"]!!.jsonPrimitive.content)
        assertEquals(42, result["route_id"]!!.jsonPrimitive.content.toInt())
        // Only the move indices 0 and 2 appear as values, paired with keys 0 and 1. The wait at
        // index 1 has no entry.
        assertEquals(Json.parseToJsonElement("""{"0": 0, "1": 2}"""), result["actions_map"])
        assertEquals("Route Field uploaded.", result["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun runsAvailableCommandsAndRefusesTheOthers() {
        registered()

        // auto is run directly and answers {"type": "done"}. Its lambda runs exactly once.
        assertEquals(JsonObject(mapOf("type" to JsonPrimitive("done"))), server.sendCommand(NAME, "auto")["result"])
        assertEquals(1, autoRuns.size)

        // mayPause is still false, so the server reports the command as unavailable and the hold
        // lambda never runs.
        val refused = server.sendCommand(NAME, "mission_pause")
        assertEquals("Command 'mission_pause' is not available now.", refused["error"]!!.jsonPrimitive.content)
        assertEquals(0, holdRuns.size)
        assertEquals("Vehicle '$NAME' has no command 'arm'.", server.sendCommand(NAME, "arm")["error"]!!.jsonPrimitive.content)
    }

    @Test
    fun telemetryValuesArrive() {
        val facade = registered()

        assertTrue(facade.sendTelemetry(NAME, mapOf("FlightController.0.latitude" to 0.95, "FlightController.0.is_flying" to false, "FlightController.0.gps_fix_type" to null)))

        await { server.telemetry(NAME).size == 3 }
        assertEquals(JsonPrimitive(0.95), server.telemetry(NAME)["FlightController.0.latitude"])
        assertEquals(JsonPrimitive(false), server.telemetry(NAME)["FlightController.0.is_flying"])
        // A facade that never connected returns false instead of sending.
        assertTrue(!UcsFacade().sendTelemetry(NAME, mapOf("FlightController.0.latitude" to 0.95)))
    }

    @Test
    fun aVehicleTheServerRefusesIsReported() {
        registered()
        val second = connectedFacade()
        // Waits until the second facade is connected, so its registration reaches the server,
        // which already holds NAME from the first facade.
        await { second.connectionState.value is ucs.vsm.sdk.vsm.facade.ConnectionState.Connected }

        second.registerVehicle(NAME, vehicle)

        val event = runBlocking { withTimeout(5_000) { second.events.first() } }
        assertEquals(UcsFacade.Event.VehicleRegistrationFailed(NAME, "A vehicle named '$NAME' is already connected."), event)
    }

    private companion object {
        const val NAME = "Matrice 350 RTK 1ZNBJ7R00C00X1"
    }
}
