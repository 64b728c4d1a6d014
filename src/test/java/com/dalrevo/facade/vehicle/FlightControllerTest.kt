/*
 * Checks the flight controller's ground-station commands: their names and availability, the checks
 * that refuse a route upload, the route an upload builds and what it stores, and the satellite
 * count taken from the current RTK receiver. Each test gets a TestFlightController over an
 * in-memory state store, a fake autopilot and a fake executor. build replaces the controller,
 * closing the old one first, when a test needs a different executor. Koin is started before each
 * test with a single RouteMappingService and stopped after it.
 */
package com.dalrevo.facade.vehicle

import com.dalrevo.facade.Phrase
import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.vehicle.route.CompositeMissionExecutor
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionExecutor
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.RouteMappingService
import com.dalrevo.facade.vehicle.route.validation.ValidationErrorType
import com.dalrevo.facade.vehicle.skyhub.SkyhubMission
import com.dalrevo.persist_state.AircraftState
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import ucs.vsm.sdk.UcsFacade
import ucs.vsm.sdk.commands.CommandResult

class FlightControllerTest {

    private val dao = MemoryStateDao()
    private val autopilot = FakeAutopilot()
    private val aircraftExecutor = FakeExecutor()
    private val skyhubExecutor = FakeExecutor()
    private lateinit var executor: MissionExecutor
    private lateinit var fc: TestFlightController

    private fun build(executor: MissionExecutor) {
        // The controller being replaced is closed before a new one is created over the same store
        // and fakes.
        if (::fc.isInitialized) fc.close()
        this.executor = executor
        // The serial number SN1 keys what the controller stores; the upload test reads it back as
        // SN1 with altitude_origin.
        fc = TestFlightController(executor, autopilot, AircraftState("SN1", dao)).also { it.link() }
    }

    @Before
    fun setUp() {
        startKoin { modules(module { single { RouteMappingService() } }) }
        build(aircraftExecutor)
    }

    @After
    fun tearDown() {
        fc.close()
        (executor as? AutoCloseable)?.close()
        stopKoin()
    }

    /** A ground-station route of two waypoints [distance] metres apart (northwards), 50 m up. */
    private fun uploadArgs(distance: Double = 100.0) = buildJsonObject {
        put("route_id", 7)
        put("route_name", "field")
        // Later found in the state store as the text "20.0".
        put("altitude_origin", 20.0)
        putJsonArray("subcommands") {
            for (north in listOf(0.0, distance)) addJsonObject {
                put("type", "move")
                // Latitude is in radians, moved north by distance divided by the earth radius of
                // 6,371,000 m, so 100 m adds about 1.57e-5 rad.
                put("latitude", Math.toRadians(56.95) + north / 6_371_000.0)
                put("longitude", Math.toRadians(24.1))
                put("altitude_amsl", 70.0)
                put("speed", 5.0)
            }
            // A wait after the moves, which yields no native waypoint, as the actions map in the
            // upload test shows.
            addJsonObject { put("type", "wait"); put("time", 2.0) }
        }
    }

    /**
     * Looks the command up by name in the controller's registry and fails the test if it is
     * absent.
     */
    private fun command(name: String) = fc.commands[name] ?: error("No command $name")

    /**
     * Fails the test when the block completes without an error. Only IllegalStateException is
     * caught, so any other exception propagates and fails the test too.
     */
    private fun failureOf(block: suspend () -> Unit): String? = runBlocking {
        try {
            block(); fail("Expected a failure"); null
        } catch (e: IllegalStateException) {
            e.message
        }
    }

    @Test
    fun registersTheGroundStationCommandsWithTheirAvailability() = runBlocking {
        assertEquals(
            listOf(
                "mission_upload", "auto", "mission_pause", "mission_resume", "manual",
                "return_to_home", "land_command", "takeoff_command", "switch_distance_check"
            ),
            fc.commands.map { it.name }
        )
        // In the controller's starting state, takeoff and land report themselves unavailable.
        assertFalse(command("takeoff_command").mayExecute.first())
        assertFalse(command("land_command").mayExecute.first())

        // Pause is offered only while a route is executing.
        assertFalse(command("mission_pause").mayExecute.first())
        aircraftExecutor.executionState.value = MissionExecutionState.Executing.UnknownMission
        // mayPause follows the execution state asynchronously, so the test waits instead of
        // reading it once.
        withTimeout(2000) { fc.mayPause.first { it } }

        // The ground station cannot run a command that is not available.
        val ucs = UcsFacade().apply { registerVehicle("drone", fc) }
        assertTrue(failureOf { ucs.execute("drone", "takeoff_command", JsonObject(emptyMap())) }!!.contains("not available"))
        // Pause is now available and goes to the executor, not to the autopilot.
        ucs.execute("drone", "mission_pause", JsonObject(emptyMap()))
        assertEquals(listOf("pause"), aircraftExecutor.calls)
        assertTrue(autopilot.calls.isEmpty())
    }

    @Test
    fun uploadNeedsTheRcSwitchInP() {
        // Any mode other than the default P makes the upload fail with the phrase to change the
        // switch, before the executor is called.
        fc.rcFlightMode.value = RcFlightMode.F
        assertEquals(Phrase.ChangeRcFlightModeToNP.localized, failureOf { command("mission_upload").execute(uploadArgs()) })
        assertTrue(aircraftExecutor.calls.isEmpty())
    }

    @Test
    fun uploadIsRefusedBeyondTheDistanceLimit() {
        // With the check on and a 500 m limit, two waypoints 1000 m apart exceed the limit.
        // Validation refuses the upload, and nothing reaches the executor.
        fc.isDistanceCheckEnabled.value = true
        fc.maxDistance.value = 500
        assertEquals(
            ValidationErrorType.RouteDistanceLimitExceeded.message,
            failureOf { command("mission_upload").execute(uploadArgs(distance = 1000.0)) }
        )
        assertTrue(aircraftExecutor.calls.isEmpty())
    }

    @Test
    fun uploadIsRefusedWhileARouteIsActive() {
        // The test builder makes Skyhub routes, so the Skyhub is the target and it is busy.
        build(CompositeMissionExecutor(autopilot, aircraftExecutor, skyhubExecutor))
        // Only the Skyhub side is busy while the aircraft executor is idle, and the upload is
        // still refused with the active-route phrase.
        skyhubExecutor.executionState.value = MissionExecutionState.Executing.UnknownMission
        assertEquals(Phrase.VehicleHasActiveRoute.localized, failureOf { command("mission_upload").execute(uploadArgs()) })
        assertTrue("upload" !in skyhubExecutor.calls)
    }

    @Test
    fun uploadBuildsTheRouteAndReportsItsActionsMap() = runBlocking {
        // The cast fails the test if the upload reports anything other than MissionUploaded.
        val result = command("mission_upload").execute(uploadArgs()) as CommandResult.MissionUploaded

        assertEquals(7, result.routeId)
        // Native waypoints 0 and 1 are the moves at subcommands 0 and 1.
        assertEquals(mapOf(0 to 0, 1 to 1), result.actionsMap)
        assertEquals("uploaded", result.status)
        val mission = (aircraftExecutor.uploadingState.value as MissionUploadingState.Uploaded).mission as SkyhubMission
        // Two locations for the two moves; the wait adds none.
        assertEquals(2, mission.path.locations.size)
        assertEquals("20.0", dao.values["SN1" to "altitude_origin"])
        // This controller's registry has no simulator command.
        assertNull(fc.commands["start_simulator"])
    }

    @Test
    fun satelliteCountFollowsOnlyTheCurrentRtkReceiver() = runBlocking {
        // A receiver that sees 12 satellites.
        val satellites = MutableStateFlow(12)
        // A proxy answers every Rtk member with a MutableStateFlow holding null. The delegation
        // below then overrides only satelliteCount with a real value.
        val others = Proxy.newProxyInstance(Rtk::class.java.classLoader, arrayOf(Rtk::class.java)) { _, _, _ -> MutableStateFlow(null) } as Rtk
        val rtk = MutableStateFlow<Rtk?>(object : Rtk by others { override val satelliteCount = satellites })
        fc.close()
        // The controller is rebuilt so that its RTK link wraps this receiver flow.
        fc = TestFlightController(aircraftExecutor, autopilot, AircraftState("SN1", dao)).also { it.link(rtk) }
        // -1 means nothing has been collected yet, which is different from the null shown when
        // there is no receiver.
        val shown = MutableStateFlow<Int?>(-1)
        // Collected on Dispatchers.Default, so the collector runs on its own threads while
        // runBlocking's thread waits.
        val collecting = launch(Dispatchers.Default) { fc.satelliteCount.collect { shown.value = it } }
        withTimeout(2000) { shown.first { it == 12 } }

        // Without a receiver the GPS count shows (none here), whatever the old receiver sees.
        rtk.value = null
        withTimeout(2000) { shown.first { it == null } }
        satellites.value = 13
        // A change on the old receiver must not show. The pause gives any subscription still held
        // on it time to push 13 before the check.
        delay(300)
        collecting.cancel()
        assertNull(shown.value)
    }
}
