/*
 * Builds a three-point WPML mission with Builder and PointBuilder and packs its template and
 * wayline into a KMZ through WpmlService. It reads each entry back and compares it with the
 * source, both as XML written by a Persister using WpmlMatcher and through selected fields. Two
 * smaller tests check that the builder's turnType becomes the global turn mode and that invalid
 * input throws.
 */
package wpml

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream

import kml.Point

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.simpleframework.xml.core.Persister

import wpml.builder.Action
import wpml.builder.AltitudeMode
import wpml.builder.ExitOnRcLostType
import wpml.builder.Platform
import wpml.builder.PointBuilder
import wpml.builder.Position
import wpml.builder.RcLostAction
import wpml.builder.WaypointTurnType
import wpml.builder.WpmlMission
import wpml.mapping.ActionActuatorFunc
import wpml.mapping.ActionTriggerType
import wpml.mapping.FinishActionType
import wpml.mapping.HeightMode
import wpml.mapping.WaypointTurnMode
import wpml.utils.WpmlMatcher

class WpmlRoundTripTest {

    private fun point(lat: Double, speed: Double, turnType: WaypointTurnType, vararg actions: Action) =
        PointBuilder.create()
            .location(Math.toRadians(lat), Math.toRadians(24.1))
            .altitudeAmsl(150.0)
            .speed(speed)
            .turnType(turnType)
            .cornerRadius(if (turnType == WaypointTurnType.StopAndTurn) null else 2.5)
            .apply { actions.forEach { addAction(it) } }
            .build()

    /**
     * The second point is a Spline point with a timed photo series and a POI start. The third
     * point carries a wait and a landing.
     */
    private fun mission(): WpmlMission = Builder.newBuilder()
        .drone(Platform.DjiMatrice30)
        .payload(52, 0, Position.MountPoint0)
        .altitudeOriginAmsl(100.0)
        .failsafes(ExitOnRcLostType.ExecuteLostAction, RcLostAction.GoBack, 20)
        .globalTransitionalSpeed(7.0)
        .autoFlightSpeed(5.0)
        .altitudeMode(AltitudeMode.Relative)
        .estimateDistance(250.0)
        .estimateTime(60.0)
        .turnType(WaypointTurnType.StopAndTurn)
        .addPoint(point(56.9, 5.0, WaypointTurnType.StopAndTurn, Action.CameraTrigger.SingleShot))
        .addPoint(
            point(
                56.91, 8.0, WaypointTurnType.Spline,
                Action.CameraSeriesByTime(2.0), Action.Poi.Start(Math.toRadians(56.95), Math.toRadians(24.2), 30.0)
            )
        )
        .addPoint(point(56.92, 8.0, WaypointTurnType.StopAndTurn, Action.Wait(3.0), Action.Landing))
        .build()

    /**
     * Comparing the XML text makes the round-trip check rest on serialization rather than on an
     * equals method of the model classes.
     */
    private fun xml(wpml: Wpml) = ByteArrayOutputStream().also { Persister(WpmlMatcher()).write(wpml, it) }.toString()

    private fun readEntry(kmz: ByteArray, name: String): Wpml {
        val zip = ZipInputStream(ByteArrayInputStream(kmz))
        // Skips entries until the named one. If the name is missing, nextEntry!! throws and fails
        // the test. The stream is left at that entry's content for deserialization.
        while (zip.nextEntry!!.name != name) Unit
        return WpmlService.deserializeWpmlFile(zip)
    }

    @Test
    fun kmzReadsBackIntoTheSameModel() {
        val mission = mission()
        val kmz = WpmlService.zipWpmlFiles(
            mission.template, mission.wayline, "wpmz/template.kml", "wpmz/waylines.wpml", "wpmz/res"
        ).toByteArray()

        val template = readEntry(kmz, "wpmz/template.kml")
        val wayline = readEntry(kmz, "wpmz/waylines.wpml")
        assertEquals(xml(mission.template), xml(template))
        assertEquals(xml(mission.wayline), xml(wayline))

        val document = template.feature as WpmlDocument
        // The only landing input is Action.Landing on the last point.
        assertEquals(FinishActionType.AUTO_LAND, document.missionConfig.finishAction)
        val folder = document.featureList[0] as WpmlFolder
        // AltitudeMode.Relative is expected to come out as HeightMode.RTSP.
        assertEquals(HeightMode.RTSP, folder.waylineCoordinateSysParam.heightMode)
        val placemarks = folder.featureList.map { it as WpmlPlacemark }
        assertEquals(listOf(5.0, 8.0, 8.0), placemarks.map { it.waypointSpeed })
        // Height is altitude AMSL minus the altitude origin: 150 - 100 = 50 for every point.
        assertEquals(listOf(50.0, 50.0, 50.0), placemarks.map { it.height })
        // Coordinates are written back in degrees as longitude then latitude, for example
        // 24.1,56.91 for the second point.
        assertEquals("24.1,56.91", (placemarks[1].geometryList[0] as Point).coordinates)
        assertEquals(WaypointTurnMode.SPLINE, placemarks[1].waypointTurnParam.waypointTurnMode)
        // The Spline point's corner radius of 2.5 becomes its turn damping distance.
        assertEquals(2.5, placemarks[1].waypointTurnParam.waypointTurnDampingDist!!, 0.0)

        // There are three groups across all placemarks, one per point, each with one action. The
        // POI start and the landing add no group of their own.
        val groups = placemarks.flatMap { it.actionGroup.orEmpty() }
        assertEquals(
            listOf(ActionTriggerType.REACH_POINT, ActionTriggerType.MULTIPLE_TIMING, ActionTriggerType.REACH_POINT),
            groups.map { it.actionTrigger!!.actionTriggerType }
        )
        // The trigger parameter 2.0 is the interval given to CameraSeriesByTime(2.0).
        assertEquals(2.0, groups[1].actionTrigger!!.actionTriggerParams!!, 0.0)
        // The photo series spans waypoint indices 1 to 2, from the point that starts it to the
        // next.
        assertEquals(listOf(1, 2), groups[1].let { listOf(it.actionGroupStartIndex, it.actionGroupEndIndex) })
        assertEquals(
            listOf(ActionActuatorFunc.TAKE_PHOTO, ActionActuatorFunc.TAKE_PHOTO, ActionActuatorFunc.HOVER),
            groups.map { it.action!!.single().actionActuatorFunc }
        )
        // The hover time of 3.0 comes from Wait(3.0) on the third point.
        assertEquals(3.0, groups[2].action!!.single().actionActuatorFuncParam!!.hoverTime!!, 0.0)
        // The POI added at the second point appears in the third placemark's heading parameters,
        // converted back to degrees.
        assertEquals(56.95, placemarks[2].waypointHeadingParam.waypointPoiPoint.lat, 1e-9)
    }

    @Test
    fun theBuildersTurnTypeIsTheGlobalTurnMode() {
        // The global turn type is Spline while the only point uses StopAndTurn, and the folder's
        // global mode follows the builder.
        val mission = Builder.newBuilder().altitudeMode(AltitudeMode.Relative).autoFlightSpeed(5.0)
            .turnType(WaypointTurnType.Spline)
            .addPoint(point(56.9, 5.0, WaypointTurnType.StopAndTurn))
            .build()
        val folder = (mission.template.feature as WpmlDocument).featureList[0] as WpmlFolder
        assertEquals(WaypointTurnMode.SPLINE, folder.globalWaypointTurnMode)
    }

    @Test
    fun builderRefusesInvalidInput() {
        // Zero and NaN speeds are refused as soon as they are set, not at build.
        assertThrows(IllegalStateException::class.java) { PointBuilder.create().speed(0.0) }
        assertThrows(IllegalStateException::class.java) { PointBuilder.create().speed(Double.NaN) }
        assertThrows(IllegalStateException::class.java) {
            PointBuilder.create().speed(5.0).turnType(WaypointTurnType.Spline).build()
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The two-argument payload call throws IllegalArgumentException, unlike the
            // three-argument call used by mission().
            Builder.newBuilder().payload(52, Position.MountPoint0)
        }
        val noPoints = Builder.newBuilder().altitudeMode(AltitudeMode.Relative).autoFlightSpeed(5.0)
        assertEquals(
            "Cannot create WPML document without points",
            assertThrows(IllegalStateException::class.java) { noPoints.build() }.message
        )
        // The point has its own speed of 5.0, yet build still fails, because autoFlightSpeed was
        // never set.
        val noSpeed = Builder.newBuilder().altitudeMode(AltitudeMode.Relative)
            .addPoint(point(56.9, 5.0, WaypointTurnType.StopAndTurn))
        assertEquals(
            "Speed cannot be less or equal to 0",
            assertThrows(IllegalStateException::class.java) { noSpeed.build() }.message
        )
    }
}
