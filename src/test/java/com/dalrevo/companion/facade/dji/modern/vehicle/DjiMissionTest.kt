/*
 * Tests that turn a ground-station upload into a DjiMission through BuilderAdapters and
 * DjiMission's builder. They read back the KMZ it writes (waylines.wpml and template.kml), check
 * what the builder refuses, and drive the action monitor. Each test runs with Koin holding a
 * MissionIdentifier and with a fresh temp directory for the archive; tearDown removes both.
 * route(), MOVES and ORIGIN in the companion are also used by DjiMissionExecutorTest.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.companion.facade.dji.modern.vehicle.mission.DjiMissionActionExecutorMonitor
import com.dalrevo.companion.facade.dji.modern.vehicle.mission.DjiRouteReader
import com.dalrevo.facade.route.Altitude
import com.dalrevo.facade.route.Failsafe
import com.dalrevo.facade.route.FailsafeAction
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.route.Speed
import com.dalrevo.facade.route.adapter.BuilderAdapters
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.route.MissionIdentifier
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facades.dji.msdk5.ActionExecution

import java.io.File
import java.nio.file.Files

import kml.Point

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

import ucs.vsm.sdk.commands.FailsafeAction as UcsFailsafeAction
import ucs.vsm.sdk.commands.MissionAction as UcsAction
import ucs.vsm.sdk.commands.UploadArgs
import ucs.vsm.sdk.model.VehiclePlatform

import wpml.WpmlDocument
import wpml.WpmlFolder
import wpml.WpmlPlacemark
import wpml.mapping.ActionActuatorFunc
import wpml.mapping.ActionTriggerType
import wpml.mapping.FinishActionType
import wpml.mapping.WaypointTurnMode

class DjiMissionTest {

    private lateinit var dir: File

    @Before
    fun setUp() {
        startKoin { modules(module { single { MissionIdentifier() } }) }
        dir = Files.createTempDirectory("dji-mission").toFile()
    }

    @After
    fun tearDown() {
        stopKoin()
        dir.deleteRecursively()
    }

    /**
     * The KMZ is written into the test's temp directory. The platform defaults to the Matrice 350
     * RTK, and payload subcommands are mapped through DjiPayload.of.
     */
    private fun build(args: UploadArgs, platform: VehiclePlatform = VehiclePlatform.DjiMatrice350RTK): DjiMission =
        BuilderAdapters.toBuilder(args, null, { DjiMission.newBuilder(dir, platform) }, { DjiPayload.of(it) })
            .build()

    /**
     * Assumes the document's first feature is a folder whose features are all placemarks. Any
     * other shape fails the cast.
     */
    private fun placemarks(document: WpmlDocument) =
        (document.featureList[0] as WpmlFolder).featureList.map { it as WpmlPlacemark }

    @Test
    fun groundStationRouteBecomesKmz() {
        val mission = build(route(speeds = listOf(5.0, 8.0, 10.0, 10.0)))

        val kmz = File(mission.kmzFilePath)
        val wayline = DjiRouteReader.readWpmlFileFromKmz(kmz, "wpmz/waylines.wpml").feature as WpmlDocument
        val template = DjiRouteReader.readWpmlFileFromKmz(kmz, "wpmz/template.kml").feature as WpmlDocument

        val points = placemarks(wayline)
        points.zip(MOVES).forEach { (placemark, move) ->
            val (lon, lat) = (placemark.geometryList[0] as Point).coordinates.split(",").map { it.toDouble() }
            assertEquals(move[0], lat, 1e-9)
            assertEquals(move[1], lon, 1e-9)
        }
        // Heights are relative to the altitude origin. For example, the first move's 1900 m minus
        // 1837 gives 63.
        assertEquals(MOVES.map { it[2] - ORIGIN }, points.map { it.executeHeight })
        // The moves' speeds are 5, 8, 10, 10, but the wayline holds 8, 10, 10, 10. This matches
        // each waypoint taking the speed of the move after it, with the last keeping its own.
        assertEquals(listOf(8.0, 10.0, 10.0, 10.0), points.map { it.waypointSpeed })
        assertEquals(MOVES.map { it[2] - ORIGIN }, placemarks(template).map { it.height })
        // Follows the turn types that route() pairs with the moves, in order.
        assertEquals(
            listOf(WaypointTurnMode.STOP_AND_TURN, WaypointTurnMode.SPLINE, WaypointTurnMode.STRAIGHT, WaypointTurnMode.STOP_AND_TURN),
            placemarks(template).map { it.waypointTurnParam.waypointTurnMode }
        )
        // The spline's corner radius of 3.0 is carried over, the straight turn gets 0.2 although
        // no radius was given, and stop-and-turn points have none.
        assertEquals(listOf(null, 3.0, 0.2, null), placemarks(template).map { it.waypointTurnParam.waypointTurnDampingDist })

        val groups = points.map { it.actionGroup.orEmpty() }
        // The single photo that follows the first move fires when the aircraft reaches waypoint 0.
        assertEquals(ActionTriggerType.REACH_POINT, groups[0].single().actionTrigger!!.actionTriggerType)
        assertEquals(ActionActuatorFunc.TAKE_PHOTO, groups[0].single().action!!.single().actionActuatorFunc)
        // The timed camera series that follows the second move becomes a multiple-timing trigger
        // whose parameter is the 2.0 from CameraTriggerByTime.
        assertEquals(ActionTriggerType.MULTIPLE_TIMING, groups[1].single().actionTrigger!!.actionTriggerType)
        assertEquals(2.0, groups[1].single().actionTrigger!!.actionTriggerParams!!, 0.0)
        // The timed group starts at waypoint 1 and ends at waypoint 2.
        assertEquals(listOf(1, 2), groups[1].single().let { listOf(it.actionGroupStartIndex, it.actionGroupEndIndex) })
        // The last two waypoints carry no actions, because the Land() after the final move is
        // checked as the finish action instead.
        assertEquals(emptyList<Any>(), groups[2] + groups[3])
        // Land() maps to AUTO_LAND, initialSpeed 6.0 becomes the global transitional speed, and
        // the DjiPayloadInfo enum value 89 ends up in payloadInfo.
        assertEquals(FinishActionType.AUTO_LAND, template.missionConfig.finishAction)
        assertEquals(6.0, template.missionConfig.globalTransitionalSpeed, 0.0)
        assertEquals(89, template.missionConfig.payloadInfo!!.single().payloadEnumValue)

        // The path read back from the archive, as the executor and a restart see it
        val restored = DjiMission.Deserializer(mission.id, mission.name, mission.kmzFilePath, ORIGIN)
            .deserialize(kmz.inputStream()) as DjiMission
        // The built mission and the one read back must agree. In the path, the first speed is 6.0
        // (the initial speed) where the wayline holds 8.0.
        listOf(mission, restored).forEach { read ->
            assertEquals(listOf(6.0, 8.0, 10.0, 10.0), read.path.waypoints.map { it.speed })
            read.path.waypoints.zip(MOVES).forEach { (waypoint, move) ->
                assertEquals(Math.toRadians(move[0]), waypoint.location.lat, 1e-12)
                assertEquals(Math.toRadians(move[1]), waypoint.location.lon, 1e-12)
                // The altitude comes back above mean sea level: the relative 63 m plus ORIGIN 1837
                // gives 1900.
                assertEquals(move[2], waypoint.location.alt.meters, 1e-9)
            }
        }
        assertEquals(42, mission.id)
        assertEquals("survey", mission.name)
    }

    @Test
    fun builderRefusesWhatWpmlCannotFly() {
        // A zero speed on the second move is refused.
        assertEquals(
            "Speed cannot be less or equal 0.",
            assertThrows(IllegalStateException::class.java) { build(route(speeds = listOf(5.0, 0.0, 10.0, 10.0))) }.message
        )
        // A platform without WPML support is refused with its name in the message.
        assertEquals(
            "Platform DjiMavic2Pro not support WPML",
            assertThrows(IllegalArgumentException::class.java) { build(route(), VehiclePlatform.DjiMavic2Pro) }.message
        )
        // Uses an RTSP altitude where WGS84 is needed. The inner builder still builds; only
        // build<DjiMission>() throws.
        val notWgs84 = DjiMission.newBuilder(dir, VehiclePlatform.DjiMatrice350RTK)
            .altitudeOrigin(ORIGIN)!!
            .failsafe(Failsafe(FailsafeAction.ReturnHome))
            .move().to(Location.fromDegrees(46.7755, 8.3448, Altitude(60.0, ReferenceSystem.RTSP)))
            .speed(Speed(5.0)).turnType().stopAndTurn().build().build()
        assertEquals(
            "WPML builder works with Wgs84 location.",
            assertThrows(IllegalStateException::class.java) { notWgs84.build<DjiMission>() }.message
        )
        // None of the refused builds leaves a file in the directory.
        assertEquals(0, dir.listFiles()!!.size)
    }

    @Test
    fun monitorTracksTheActionsTheAircraftRuns(): Unit = runBlocking {
        val mission = build(route())
        // The first waypoint's only group, which holds the single photo action.
        val group = placemarks(mission.wpmlMission.wayline.feature as WpmlDocument)[0].actionGroup!!.single()
        val uploadState = MutableStateFlow<MissionUploadingState>(MissionUploadingState.Uploaded(mission))
        val executions = MutableSharedFlow<ActionExecution>()
        // The monitor runs in this scope; it is cancelled in finally so its collection ends with
        // the test.
        val scope = CoroutineScope(Dispatchers.Default)
        val monitor = DjiMissionActionExecutorMonitor(uploadState, executions, scope)
        val photo = MissionAction.CameraTrigger(MissionAction.CameraTrigger.State.SinglePhoto)
        try {
            withTimeout(5_000) {
                // A MutableSharedFlow built with no replay drops emissions while nothing collects,
                // so the test waits until the monitor has subscribed.
                executions.subscriptionCount.first { it > 0 }
                // Action id 77 is not in the group, so it must not show up among the active
                // actions; the next wait expects only the photo.
                executions.emit(ActionExecution.Started(group.actionGroupId, 77))
                executions.emit(ActionExecution.Started(group.actionGroupId, group.action!!.single().actionId))
                monitor.activeActions.first { it == listOf(photo) }
                // Finishing the action clears it from the active list.
                executions.emit(ActionExecution.Finished(group.actionGroupId, group.action!!.single().actionId, null))
                monitor.activeActions.first { it.isEmpty() }
                executions.emit(ActionExecution.Started(group.actionGroupId, group.action!!.single().actionId))
                monitor.activeActions.first { it == listOf(photo) }
                // Dropping the upload clears the running photo even though no Finished was
                // reported.
                uploadState.value = MissionUploadingState.NotUploaded
                monitor.activeActions.first { it.isEmpty() }
            }
        } finally {
            scope.cancel()
        }
    }

    companion object {
        /**
         * Altitude origin in metres above mean sea level; wayline heights are relative to it.
         */
        const val ORIGIN = 1837.0

        /** Latitude, longitude (degrees) and altitude above mean sea level of the route's moves. */
        val MOVES = listOf(
            listOf(46.7755, 8.3448, 1900.0),
            listOf(46.7760, 8.3448, 1910.0),
            listOf(46.7765, 8.3450, 1910.0),
            listOf(46.77655, 8.3450, 1905.0),
        )

        /**
         * A route as the ground station sends it: a photo at the first waypoint, a timed series
         * from the second, a spline and a straight turn, and a landing at the last waypoint.
         */
        fun route(speeds: List<Double> = listOf(5.0, 8.0, 10.0, 10.0)): UploadArgs {
            // One turn type and corner radius per move; only the spline has a radius.
            val turns = listOf(
                UcsAction.TurnType.StopAndTurn to null, UcsAction.TurnType.Spline to 3.0,
                UcsAction.TurnType.Straight to null, UcsAction.TurnType.StopAndTurn to null
            )
            // MOVES is converted from degrees to radians. speeds is indexed per move, so it needs
            // at least four entries.
            val moves = MOVES.mapIndexed { i, (lat, lon, alt) ->
                UcsAction.Move(Math.toRadians(lat), Math.toRadians(lon), alt, speed = speeds[i], turnType = turns[i].first, cornerRadius = turns[i].second)
            }
            // The order of subcommands places each action right after the move it belongs to, with
            // the payload info first and the landing last.
            return UploadArgs(
                routeId = 42,
                routeName = "survey",
                altitudeOrigin = ORIGIN,
                takeoffAltitude = 20.5,
                initialSpeed = 6.0,
                rcLostAction = UcsFailsafeAction.ReturnHome,
                subcommands = listOf(
                    UcsAction.DjiPayloadInfo(wpmlEnumValue = 89, wpmlSubEnumValue = 0),
                    moves[0], UcsAction.CameraTrigger(UcsAction.CameraTrigger.State.SinglePhoto),
                    moves[1], UcsAction.CameraTriggerByTime(2.0),
                    moves[2], moves[3], UcsAction.Land()
                )
            )
        }
    }
}
