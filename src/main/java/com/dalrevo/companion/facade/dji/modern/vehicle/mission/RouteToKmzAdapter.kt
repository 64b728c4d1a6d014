/*
 * Converts a Route into a WPML mission model and packs that mission into an in-memory KMZ archive.
 * toWpml first sets the mission-wide settings from the route: drone, payload, failsafes, speeds
 * and default turn type. It then walks the mission actions in order. Each Move opens a new pending
 * waypoint, and each other action is attached to whichever waypoint is pending at the time. A
 * waypoint is handed to the mission builder only when the next Move arrives or after the loop, so
 * each stored point carries the speed of the following Move. toKmz serializes the result with zip.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.companion.route.Route
import com.dalrevo.facade.route.FailsafeAction
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.route.TurnType
import com.dalrevo.facade.spatial.ReferenceSystem

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.ceil
import kotlin.math.max

import org.simpleframework.xml.Serializer
import org.simpleframework.xml.core.Persister

import ucs.vsm.sdk.model.VehiclePlatform

import wpml.Builder
import wpml.builder.Action
import wpml.builder.AltitudeMode
import wpml.builder.ExitOnRcLostType
import wpml.builder.Platform
import wpml.builder.PointBuilder
import wpml.builder.Position
import wpml.builder.RcLostAction
import wpml.builder.WaypointTurnType
import wpml.builder.WpmlMission
import wpml.utils.WpmlMatcher

internal object RouteToKmzAdapter {

    /**
     * Lower bound for the corner radius of waypoints that do not stop to turn, also used when a
     * Move gives no radius: null gives 0.2, 0.05 gives 0.2, 1.5 stays 1.5.
     */
    private const val MIN_CORNER_RADIUS = 0.2

    @Suppress("LongMethod")
    fun toWpml(route: Route, altitudeOriginAmsl: Double): WpmlMission {
        // The default turn type comes from the first Move; first() throws NoSuchElementException
        // when the route has no Move at all.
        val defaultTurnType = route.missionActions.filterIsInstance<MissionAction.Move>()
            .first()
            .getWpmlTurnType()
        // With two or more Moves the second Move's speed is the default, otherwise the only one:
        // speeds [5, 8, 10] give 8, [5] gives 5.
        val defaultSpeed =  route.missionActions.filterIsInstance<MissionAction.Move>()
            .map { it.speed }
            .let { moveSpeeds ->
                if (moveSpeeds.size > 1) moveSpeeds[1] else moveSpeeds.first()
            }

        val wpmlMissionBuilder = Builder.newBuilder()
            .drone(route.getWpmlDrone())
            .apply {
                route.payload?.let { routePayload ->
                    payload(
                        routePayload.wpmlEnumValue ?: 65543, // fallback when the payload has no WPML value
                        routePayload.wpmlSubEnumValue,
                        Position.MountPoint0
                    )
                }
            }
            .applyPayloadParam(route.payload?.configuration)
            .altitudeOriginAmsl(altitudeOriginAmsl)
            .failsafes(
                route.failsafe.rcLossAction.getWpmlExitOnRcLostType(),
                route.failsafe.rcLossAction.getWpmlRcLostAction(),
                route.takeoffAltitude?.let { ceil(it).toInt() } ?: 0
            )
            .globalTransitionalSpeed(route.initialSpeed)
            .autoFlightSpeed(defaultSpeed.speed)
            .altitudeMode(AltitudeMode.Relative)
            .estimateTime(route.estimatedFlightTime)
            .estimateDistance(route.estimatedFlightDistance)
            .turnType(defaultTurnType)

        // Holds the pending waypoint; actions that come before the first Move are added here too,
        // so they end up on the first waypoint.
        var wpmlPointBuilder = PointBuilder.create()
        // Becomes true once a Move has set a location on the pending builder; until then nothing
        // is flushed.
        var pointAvailable = false
        // Indices are positions in the full action list, not among Moves only, and are compared
        // with the loop index i below.
        val firstMovePointIndex = route.missionActions.indexOfFirst {
            it is MissionAction.Move
        }
        val lastMovePointIndex = route.missionActions.indexOfLast {
            it is MissionAction.Move
        }
        route.missionActions.forEachIndexed { i, missionAction ->
            when (missionAction) {
                is MissionAction.Move -> {
                    // Flushes the previous waypoint, giving it this Move's speed, then starts a
                    // fresh builder for this Move.
                    if (pointAvailable) {
                        wpmlPointBuilder
                            .speed(missionAction.speed.speed)

                        wpmlMissionBuilder.addPoint(wpmlPointBuilder.build())

                        wpmlPointBuilder = PointBuilder.create()
                    }

                    // Throws IllegalStateException when the altitude is not referenced to WGS84,
                    // since it is written as AMSL.
                    check(missionAction.location.alt.relativeTo is ReferenceSystem.WGS84) {
                        "WPML builder works with Wgs84 location."
                    }

                    wpmlPointBuilder
                        .location(missionAction.location.lat, missionAction.location.lon)
                        .altitudeAmsl(missionAction.location.alt.meters)
                        .run {
                            // The first and last Moves always stop and turn; for Moves at indices
                            // 0, 2 and 5, only index 2 keeps its own turn type.
                            if (i != firstMovePointIndex && i != lastMovePointIndex) {
                                turnType(missionAction.getWpmlTurnType())
                            } else {
                                turnType(WaypointTurnType.StopAndTurn)
                            }
                        }
                        .run {
                            // The test uses the Move's own turn type, not the one set above, so an
                            // end waypoint whose Move asked for Straight or Spline still gets a
                            // radius.
                            if (missionAction.getWpmlTurnType() == WaypointTurnType.StopAndTurn) {
                                cornerRadius(null)
                            } else {
                                cornerRadius(max(missionAction.cornerRadius ?: MIN_CORNER_RADIUS, MIN_CORNER_RADIUS))
                            }
                        }

                    pointAvailable = true
                }

                is MissionAction.CameraTrigger -> {
                    // SerialPhoto maps to null, so it adds no action.
                    missionAction.cameraTriggerState.getWpmlTrigger()?.let { wpmlPointBuilder.addAction(it) }
                }

                is MissionAction.CameraTriggerByDistance -> {
                    wpmlPointBuilder.addAction(Action.CameraSeriesByDistance(missionAction.distance.toDouble()))
                }

                is MissionAction.CameraTriggerByTime -> {
                    wpmlPointBuilder.addAction(Action.CameraSeriesByTime(missionAction.time.toDouble()))
                }

                is MissionAction.SetHeading -> {
                    wpmlPointBuilder.addAction(Action.SetHeading(missionAction.heading.toDouble()))
                }

                is MissionAction.Poi.SetPoi -> {
                    // The POI altitude is made relative to the start by subtracting
                    // altitudeOriginAmsl: 150 m AMSL with an origin of 100 m gives 50.
                    check(missionAction.location.alt.relativeTo is ReferenceSystem.WGS84) {
                        "WPML builder works with Wgs84 location."
                    }
                    wpmlPointBuilder.addAction(
                        Action.Poi.Start(
                            lat = missionAction.location.lat,
                            lon = missionAction.location.lon,
                            altitudeRelativeToStart = missionAction.location.alt.meters - altitudeOriginAmsl
                        )
                    )
                }

                MissionAction.Poi.ResetPoi -> {
                    wpmlPointBuilder.addAction(Action.Poi.End())
                }

                is MissionAction.Land -> {
                    wpmlPointBuilder.addAction(Action.Landing)
                }

                is MissionAction.LidarControl.StartRecord -> {
                    wpmlPointBuilder.addAction(Action.StartLidar)
                }

                is MissionAction.LidarControl.StopRecord -> {
                    wpmlPointBuilder.addAction(Action.EndLidar)
                }

                is MissionAction.LidarCalibration -> {
                    wpmlPointBuilder.addAction(
                        Action.LidarCalibration(
                            direction = when (missionAction.direction) {
                                // Maps each direction one to one onto the WPML enum.
                                MissionAction.LidarCalibration.Direction.Backward -> Action.LidarCalibration.Direction.Backward
                                MissionAction.LidarCalibration.Direction.Forward -> Action.LidarCalibration.Direction.Forward
                            },
                            distance = missionAction.distance,
                            times = missionAction.times
                        )
                    )
                }

                is MissionAction.PayloadControl -> {
                    // NaN angles or zoom become null and are passed as absent; zoom is truncated
                    // by toInt, so 2.7 becomes 2.
                    wpmlPointBuilder.addAction(
                        Action.CameraControl(
                            yaw = missionAction.yaw?.takeIf { !it.isNaN() }?.toDouble(),
                            roll = missionAction.roll?.takeIf { !it.isNaN() }?.toDouble(),
                            pitch = missionAction.tilt?.takeIf { !it.isNaN() }?.toDouble(),
                            zoom = missionAction.zoomLevel?.takeIf { !it.isNaN() }?.toInt(),
                        )
                    )
                }

                is MissionAction.Wait -> {
                    wpmlPointBuilder.addAction(Action.Wait(missionAction.time.toDouble()))
                }

                is MissionAction.Takeoff -> {
                    // Nothing
                }

                is MissionAction.Drop -> {
                    // Nothing
                }
            }
        }

        // The last pending waypoint has no following Move, so it takes the last Move's speed, or
        // the only Move's speed when there is one.
        route.missionActions.filterIsInstance<MissionAction.Move>()
            .map { it.speed.speed }
            .let { moveSpeeds ->
                wpmlPointBuilder.speed(if (moveSpeeds.size > 1) moveSpeeds.last() else moveSpeeds.first())
            }

        // Added unconditionally, so actions after the last Move are attached to the final
        // waypoint.
        wpmlMissionBuilder.addPoint(wpmlPointBuilder.build())

        return wpmlMissionBuilder.build()
    }

    /**
     * Returns the KMZ bytes built by zip.
     */
    @Throws(IOException::class)
    fun toKmz(wpmlMission: WpmlMission): ByteArray {
       return zip(wpmlMission)
    }

    /**
     * Maps the vehicle platform to the WPML drone; platforms without a WPML counterpart throw
     * IllegalArgumentException.
     */
    private fun Route.getWpmlDrone() = when (vehiclePlatform) {
        VehiclePlatform.DjiMavic3Enterprise -> Platform.DjiMavic3Enterprise
        VehiclePlatform.DjiMavic3Thermal -> Platform.DjiMavic3Thermal
        VehiclePlatform.DjiMavic3Multispectral -> Platform.DjiMavic3Multispectral
        VehiclePlatform.DjiMatrice300RTK -> Platform.DjiMatrice300Rtk
        VehiclePlatform.DjiMatrice350RTK -> Platform.DjiMatrice350Rtk
        VehiclePlatform.DjiMatrice30 -> Platform.DjiMatrice30
        VehiclePlatform.DjiMatrice30Thermal -> Platform.DjiMatrice30Thermal
        VehiclePlatform.DjiMatrice4E -> Platform.DjiMatrice4E
        VehiclePlatform.DjiMatrice4T -> Platform.DjiMatrice4T
        VehiclePlatform.DjiMatrice400 -> Platform.DjiMatrice400
        VehiclePlatform.DjiMini4Pro -> Platform.DjiMini4Pro
        VehiclePlatform.DjiMatrice4D -> Platform.DjiMatrice4D
        VehiclePlatform.DjiMatrice4TD -> Platform.DjiMatrice4TD
        VehiclePlatform.DjiMatrice3D,
        VehiclePlatform.DjiMatrice3TD,
        VehiclePlatform.DjiMavic2Zoom,
        VehiclePlatform.DjiMavic2Pro,
        VehiclePlatform.Emulator -> throw IllegalArgumentException("Platform $vehiclePlatform not support WPML")
    }

    /**
     * Straight and BankTurn both become Straight in WPML.
     */
    private fun MissionAction.Move.getWpmlTurnType() = when (turnType) {
        TurnType.StopAndTurn -> WaypointTurnType.StopAndTurn
        TurnType.Straight, TurnType.BankTurn -> WaypointTurnType.Straight
        TurnType.Spline -> WaypointTurnType.Spline
    }

    /**
     * Returns null for SerialPhoto, which callers skip.
     */
    private fun MissionAction.CameraTrigger.State.getWpmlTrigger() = when (this) {
        MissionAction.CameraTrigger.State.On -> Action.CameraTrigger.StartRecording
        MissionAction.CameraTrigger.State.Off -> Action.CameraTrigger.StopRecording
        MissionAction.CameraTrigger.State.SinglePhoto -> Action.CameraTrigger.SingleShot
        MissionAction.CameraTrigger.State.SerialPhoto -> null
    }

    /**
     * Continue keeps flying the route on RC loss; every other action makes the drone leave the
     * route and run the lost action.
     */
    private fun FailsafeAction.getWpmlExitOnRcLostType() = when (this) {
        FailsafeAction.Continue -> ExitOnRcLostType.GoContinue
        FailsafeAction.ReturnHome -> ExitOnRcLostType.ExecuteLostAction
        FailsafeAction.Land -> ExitOnRcLostType.ExecuteLostAction
        FailsafeAction.Wait -> ExitOnRcLostType.ExecuteLostAction
    }

    /**
     * Continue yields null, paired with GoContinue above; the other actions name what the drone
     * does on RC loss.
     */
    private fun FailsafeAction.getWpmlRcLostAction() = when (this) {
        FailsafeAction.ReturnHome -> RcLostAction.GoBack
        FailsafeAction.Land -> RcLostAction.Landing
        FailsafeAction.Wait -> RcLostAction.Hover
        FailsafeAction.Continue -> null
    }

    /**
     * Writes the template and wayline as XML entries under the archive folder, plus an empty
     * resources folder entry.
     */
    private fun zip(mission: WpmlMission): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()

        // The zip stream wraps the byte stream, so the archive lives entirely in memory.
        val zipOutputStream = ZipOutputStream(byteArrayOutputStream)

        // use closes the zip stream, which writes the archive's central directory; the bytes are
        // read only after this block, when the archive is complete.
        zipOutputStream.use { zip ->
            val xmlSerializer: Serializer = Persister(WpmlMatcher())

            // Each entry is opened, written and closed in turn; writing before putNextEntry would
            // fail.
            zip.putNextEntry(ZipEntry(WPMZ_TEMPLATE_PATH))
            xmlSerializer.write(mission.template, zip)
            zip.closeEntry()

            zip.putNextEntry(ZipEntry(WPMZ_WAYLINES_PATH))
            xmlSerializer.write(mission.wayline, zip)
            zip.closeEntry()

            // Create empty directory
            zip.putNextEntry(ZipEntry(WPMZ_RESOURCES_PATH))
            zip.closeEntry()
        }

        // Read after the zip stream is closed, so the returned bytes form a complete archive.
        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Top-level folder that holds every entry in the archive.
     */
    private const val WPMZ_ARCHIVE_DIR_NAME = "wpmz"
    private const val WPMZ_RESOURCES_DIR_NAME = "res"

    private const val WPML_TEMPLATE_FILE_NAME = "template.kml"
    private const val WPML_WAYLINES_FILE_NAME = "waylines.wpml"

    /**
     * Full paths of the entries are built from the folder and file names above.
     */
    private const val WPMZ_TEMPLATE_PATH = "$WPMZ_ARCHIVE_DIR_NAME/$WPML_TEMPLATE_FILE_NAME"
    private const val WPMZ_WAYLINES_PATH = "$WPMZ_ARCHIVE_DIR_NAME/$WPML_WAYLINES_FILE_NAME"
    private const val WPMZ_RESOURCES_PATH = "$WPMZ_ARCHIVE_DIR_NAME/$WPMZ_RESOURCES_DIR_NAME/" // Must end with "/" to create empty directory
}
