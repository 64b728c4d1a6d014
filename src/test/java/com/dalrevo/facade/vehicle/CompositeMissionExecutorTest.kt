/*
 * Checks how the composite executor sends missions to the aircraft or the Skyhub executor by
 * mission kind, which executor then starts, and what it refuses when nothing is uploaded or
 * another route is running. It is built over a fake autopilot and two fake executors that record
 * their calls. The test inspects only those call lists and the settable state flows, and closes
 * the composite after each test.
 */
package com.dalrevo.facade.vehicle

import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.Speed
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.CompositeMissionExecutor
import com.dalrevo.facade.vehicle.route.DjiPath
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.Transformation
import com.dalrevo.facade.vehicle.skyhub.SkyhubMission
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.OutputStream

class CompositeMissionExecutorTest {

    private val autopilot = FakeAutopilot()
    private val aircraft = FakeExecutor()
    private val skyhub = FakeExecutor()
    private val composite = CompositeMissionExecutor(autopilot, aircraft, skyhub)

    @After
    fun tearDown() = composite.close()

    private val home = Location.fromDegrees(56.95, 24.1)

    /**
     * A one-move Skyhub route to the home location, built with the builder's nested move step.
     */
    private val skyhubMission: AircraftMission = SkyhubMission.Builder().id(1).name("ttf")
        .move().to(home).speed(Speed(5.0)).build()
        .build()

    /**
     * A one-waypoint WPML mission that is not a Skyhub mission, so the composite sends it to the
     * aircraft executor. Its deserializer throws because nothing here stores the mission.
     */
    private val aircraftMission = object : AircraftMission {
        override val id = 2
        override val name = "survey"
        override val path = DjiPath(listOf(DjiPath.Waypoint(home, 5.0)))
        override val format = AircraftMission.Format.Wpml
        override val transformations = emptySet<Transformation>()
        override val deserializer get() = error("Not stored")
        override fun writeTo(lazyOutput: (format: AircraftMission.Format) -> OutputStream) = Unit
    }

    /**
     * Returns the failure's message, or null when the block completes. runCatching catches any
     * Throwable, and the helper does not fail the test when nothing is thrown.
     */
    private fun failureOf(block: suspend () -> Unit): String? = runBlocking {
        runCatching { block() }.exceptionOrNull()?.message
    }

    @Test
    fun routesGoToTheExecutorOfTheirKind() = runBlocking {
        composite.upload(skyhubMission, home)
        assertEquals(listOf("clear", "upload"), skyhub.calls)
        // An upload to one executor also clears the other, so only the new target holds a route.
        assertEquals(listOf("clear"), aircraft.calls)

        composite.upload(aircraftMission, home)
        // The aircraft upload clears its own executor before uploading, just as the Skyhub upload
        // did for its own.
        assertEquals(listOf("clear", "clear", "upload"), aircraft.calls)

        // The uploaded aircraft route is the one that starts.
        withTimeout(2000) { composite.uploadingState.first { it is MissionUploadingState.Uploaded && it.mission === aircraftMission } }
        composite.start()
        assertEquals("start", aircraft.calls.last())
        assertTrue("start" !in skyhub.calls)
    }

    @Test
    fun aRouteRefusedWhileAnotherRunsLeavesTheUploadedOneToStart() = runBlocking {
        composite.upload(aircraftMission, home)
        // A paused mission counts as running, so the Skyhub upload is refused while it lasts.
        aircraft.executionState.value = MissionExecutionState.Paused(0, aircraftMission)
        assertTrue(failureOf { composite.upload(skyhubMission, home) } != null)

        // Once the aircraft stops executing, start still goes to the aircraft executor, so the
        // refused upload did not replace the uploaded route.
        aircraft.executionState.value = MissionExecutionState.NotExecuting
        composite.start()
        assertEquals("start", aircraft.calls.last())
    }

    @Test
    fun refusesToRunWithoutARoute() {
        // The messages are compared exactly, so any change to their wording breaks these checks.
        assertEquals("There no mission uploaded.", failureOf { composite.start() })
        assertEquals("There is no mission executing.", failureOf { composite.pause() })
        assertEquals("There is no mission executing.", failureOf { composite.cancel() })
        // The refusals happen inside the composite before either executor is called, not even for
        // clear.
        assertTrue(aircraft.calls.isEmpty() && skyhub.calls.isEmpty())
    }
}
