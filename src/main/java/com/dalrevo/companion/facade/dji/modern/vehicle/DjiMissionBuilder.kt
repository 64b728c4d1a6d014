/*
 * Collects a flight mission through a fluent builder, then converts it into a WPML mission, writes
 * it as a KMZ file under fileStorage and returns a DjiMission pointing at that file. Each
 * move().….build() chain appends a Move to waypoints and makes it currentMove. Every later action
 * call (POI, heading, wait, landing, camera, lidar) appends to that move's action list, so at
 * least one move must be built before any action call. build() derives the global turn type and
 * auto speed from the moves and logs the corner geometry of each waypoint. It then maps platform
 * and failsafe to WPML enums and emits one point per move, giving each point the speed of the move
 * that follows it. failsafe and altitudeOrigin must be set before build().
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.companion.facade.dji.modern.vehicle.mission.RouteToKmzAdapter
import com.dalrevo.companion.facade.dji.modern.vehicle.mission.applyPayloadParam
import com.dalrevo.facade.route.Failsafe
import com.dalrevo.facade.route.FailsafeAction
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.PayloadConfiguration
import com.dalrevo.facade.route.Speed
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.MissionIdentifier
import com.dalrevo.facade.vehicle.route.Payload
import org.koin.java.KoinJavaComponent
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.model.VehiclePlatform
import wpml.Builder
import wpml.builder.Action
import wpml.builder.AltitudeMode
import wpml.builder.ExitOnRcLostType
import wpml.builder.Platform
import wpml.builder.PointBuilder
import wpml.builder.RcLostAction
import wpml.builder.WaypointTurnType
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.ceil

/**
 * One instance collects one mission. build() does not clear waypoints or currentMove, so calling
 * it again re-emits the same moves into a new file.
 */
class DjiMissionBuilder(
    private val fileStorage: File,
    private val vehiclePlatform: VehiclePlatform
) : AircraftMission.Builder {

    companion object {
        // Lower bound for the corner radius of non-stop turns
        private const val MIN_CORNER_RADIUS = 0.2
    }

    private val log = LoggerFactory.getLogger(DjiMissionBuilder::class.java)

    private val missionIdentifier by KoinJavaComponent.inject<MissionIdentifier>(MissionIdentifier::class.java)

    /**
     * Default id drawn from the injected generator; id() only overwrites it, so every builder
     * consumes one identifier either way.
     */
    private var id: Int = missionIdentifier.next()
    private var name: String = ""
    private var guid: UUID = UUID.randomUUID()

    private var ucsId: Int = 0

    /**
     * Holds only DjiPayload instances, because payload() casts with as? and stores null for any
     * other Payload type.
     */
    private var payload: DjiPayload? = null
    private var payloadConfiguration: PayloadConfiguration? = null

    private var failsafe: Failsafe? = null
    /**
     * Passed to WPML as the global transitional speed.
     */
    private var initialSpeed: Double = 0.0
    /**
     * Rounded up to a whole number for the takeoff secure height in build(); null becomes 0.
     */
    private var takeoffAltitude: Double? = null
    private var takeoffPointAltitudeCorrection: Double? = null
    private var safeAltitude: Double? = null

    private var estimatedFlightDistance: Double = 0.0
    private var estimatedFlightTime: Double = 0.0
    private var relativeTo: ReferenceSystem = ReferenceSystem.WGS84
    /**
     * Required by build() and subtracted from POI altitudes in setPoi; it stays null until
     * altitudeOrigin() is called.
     */
    private var altitudeOrigin: Double? = null

    private var actionsMap: Map<Int, Int> = mapOf()

    /**
     * Move that action calls attach to. It is null until the first MoveBuilderImpl.build(), so an
     * earlier action call throws NullPointerException.
     */
    private var currentMove: Move? = null

    /**
     * Moves in call order. build() needs at least one, since first() throws NoSuchElementException
     * on an empty list.
     */
    private val waypoints = mutableListOf<Move>()

    override fun id(id: Int): AircraftMission.Builder {
        this.id = id
        return this
    }

    override fun name(name: String): AircraftMission.Builder {
        this.name = name
        return this
    }

    override fun guid(guid: UUID): AircraftMission.Builder {
        this.guid = guid
        return this
    }

    override fun ucsId(ucsId: Int): AircraftMission.Builder {
        this.ucsId = ucsId
        return this
    }

    override fun payload(payload: Payload?): AircraftMission.Builder {
        // A payload that is not a DjiPayload is stored as null, and build() then discards any
        // payload configuration with a warning.
        this.payload = payload as? DjiPayload
        return this
    }

    override fun payloadConfiguration(payloadConfiguration: PayloadConfiguration?): AircraftMission.Builder {
        this.payloadConfiguration = payloadConfiguration
        return this
    }

    override fun failsafe(failsafe: Failsafe): AircraftMission.Builder {
        this.failsafe = failsafe
        return this
    }

    override fun initialSpeed(initialSpeed: Double): AircraftMission.Builder {
        this.initialSpeed = initialSpeed
        return this
    }

    override fun takeoffAltitude(takeoffAltitude: Double?): AircraftMission.Builder {
        this.takeoffAltitude = takeoffAltitude
        return this
    }

    override fun takeoffPointAltitudeCorrection(takeoffAltitudePointCorrection: Double?): AircraftMission.Builder {
        this.takeoffPointAltitudeCorrection = takeoffAltitudePointCorrection
        return this
    }

    override fun safeAltitude(safeAltitude: Double?): AircraftMission.Builder {
        this.safeAltitude = safeAltitude
        return this
    }

    override fun estimatedFlightDistance(estimatedFlightDistance: Double): AircraftMission.Builder {
        this.estimatedFlightDistance = estimatedFlightDistance
        return this
    }

    override fun estimatedFlightTime(estimatedFlightTime: Double): AircraftMission.Builder {
        this.estimatedFlightTime = estimatedFlightTime
        return this
    }

    override fun relativeTo(relativeTo: ReferenceSystem): AircraftMission.Builder {
        this.relativeTo = relativeTo
        return this
    }

    override fun altitudeOrigin(altitudeOrigin: Double): AircraftMission.Builder {
        this.altitudeOrigin = altitudeOrigin
        return this
    }

    override fun actionsMap(actionsMap: Map<Int, Int>): AircraftMission.Builder {
        this.actionsMap = actionsMap
        return this
    }

    override fun move(): AircraftMission.Builder.MoveBuilder {
        return MoveBuilderImpl(this)
    }

    /**
     * Converts the WGS84 altitude into one relative to altitudeOrigin, e.g. 350 m with an origin
     * of 300 m gives 50 m. If altitudeOrigin is still null, the absolute altitude is passed
     * unchanged, so set the origin first.
     */
    override fun setPoi(location: Location): AircraftMission.Builder {
        check(location.alt.relativeTo is ReferenceSystem.WGS84) {
            "POI Altitude should be WGS84 altitude"
        }
        currentMove!!.actions.add(
            Action.Poi.Start(
                location.lat,
                location.lon,
                location.alt.meters - (this.altitudeOrigin ?: 0.0)
            )
        )
        return this
    }

    /**
     * Adds nothing to the mission and only returns the builder for chaining.
     */
    override fun drop(): AircraftMission.Builder {
        return this
    }

    /**
     * Appends a POI end marker to the current move, closing a POI started by setPoi.
     */
    override fun resetPoi(): AircraftMission.Builder {
        currentMove!!.actions.add(Action.Poi.End())
        return this
    }

    /**
     * The heading is widened from Float to Double and attached to the current move.
     */
    override fun setHeading(heading: Float): AircraftMission.Builder {
        currentMove!!.actions.add(
            Action.SetHeading(
                heading = heading.toDouble()
            )
        )
        return this
    }

    /**
     * The wait interval is attached to the current move, in the unit WPML uses for Action.Wait.
     */
    override fun wait(time: Float): AircraftMission.Builder {
        currentMove!!.actions.add(
            Action.Wait(
                interval = time.toDouble()
            )
        )
        return this
    }

    /**
     * Adds nothing to the mission and only returns the builder for chaining.
     */
    override fun takeoff(): AircraftMission.Builder {
        return this
    }

    /**
     * The speed argument is not passed on. Only a Landing action is attached to the current move.
     */
    override fun land(speed: Float): AircraftMission.Builder {
        // May add speed for landing ?
        currentMove!!.actions.add(Action.Landing)
        return this
    }

    override fun startLidarRecord(): AircraftMission.Builder {
        currentMove!!.actions.add(Action.StartLidar)
        return this
    }

    override fun stopLidarRecord(): AircraftMission.Builder {
        currentMove!!.actions.add(Action.EndLidar)
        return this
    }

    /**
     * This and the following factories return sub-builders holding this builder; their build()
     * appends one action to currentMove.
     */
    override fun cameraTriggerStateBuilder(): AircraftMission.Builder.CameraTriggerStateBuilder {
        return CameraTriggerStateBuilderImpl(this)
    }

    override fun payloadControlBuilder(): AircraftMission.Builder.PayloadControlBuilder {
        return PayloadControlBuilderImpl(this)
    }

    override fun cameraTriggerByTimeBuilder(): AircraftMission.Builder.CameraTriggerByTimeBuilder {
        return CameraTriggerByTimeBuilderImpl(this)
    }

    override fun cameraTriggerByDistanceBuilder(): AircraftMission.Builder.CameraTriggerByDistanceBuilder {
        return CameraTriggerByDistanceBuilderImpl(this)
    }

    override fun lidarCalibrationBuilder(): AircraftMission.Builder.LidarCalibrationBuilder {
        return LidarCalibrationBuilderImpl(this)
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(FileNotFoundException::class)
    override fun <T : AircraftMission> build(): T {
        // The first move's turn type becomes the mission-wide WPML turn type.
        val wpmlTurnType = waypoints
            .first().run { turnType }

        // Uses the second move's speed when there are several moves, since that is the speed of
        // the first leg. For example, speeds [5, 8, 10] give 8, and a single move uses its own
        // speed.
        val autoFlightSpeed = waypoints
            .map { it.speed }
            .run {
                if (size > 1) {
                    this[1]
                } else {
                    this.first()
                }
            }

        log.info("WPML mission '{}': {} waypoints, autoFlightSpeed={}", name, waypoints.size, autoFlightSpeed.speed)

        // Diagnostic pass only: it computes and logs each waypoint's geometry without changing any
        // state.
        waypoints.forEachIndexed { index, move ->
            val effectiveTurnType = if (index == 0 || index == waypoints.size - 1)
                WaypointTurnType.StopAndTurn else move.turnType

            // Non-stop turns get the radius floored at MIN_CORNER_RADIUS, e.g. a null radius logs
            // 0.20 and 1.5 stays 1.5. Stop-and-turn logs no radius.
            val r = when (effectiveTurnType) {
                WaypointTurnType.StopAndTurn -> null
                else -> (move.cornerRadius ?: 0.0).coerceAtLeast(MIN_CORNER_RADIUS)
            }

            val dist = if (index > 0) waypoints[index - 1].location.getDistance(move.location) else null
            // Only interior waypoints have two neighbours. Half the shorter adjacent leg is the
            // largest radius that fits, e.g. legs of 10 m and 6 m give 3.0. dist is non-null here
            // because index is at least 1.
            val maxR = if (index in 1 until waypoints.size - 1) {
                val next = move.location.getDistance(waypoints[index + 1].location)
                minOf(dist!!, next) / 2.0
            } else null

            log.info(
                "  wp[{}] type={} effectiveType={} R={} speed={} distToPrev={} maxAllowedR={}",
                index,
                move.turnType,
                effectiveTurnType,
                r?.let { "%.2f".format(it) }, "%.2f".format(move.speed.speed),
                dist?.let { "%.2f".format(it) } ?: "N/A",
                maxR?.let { "%.2f".format(it) } ?: "N/A"
            )
        }

        // A configuration is applied only when a DJI payload is known. Otherwise a supplied
        // configuration is logged as ignored and null is passed on.
        val payloadConfiguration = if (this.payload != null) {
            this.payloadConfiguration
        } else {
            if (this.payloadConfiguration != null) {
                log.warn("WPML mission '{}': the payload is unknown, its configuration is not applied.", name)
            }
            null
        }

        // wpmlVehiclePlatform throws IllegalArgumentException for unsupported platforms, before
        // any file is written.
        val wpmlBuilder = Builder.newBuilder()
            .drone(wpmlVehiclePlatform(this.vehiclePlatform))
        this.payload?.let {
            wpmlBuilder.payload(
                it.enumType,
                it.subEnumType,
                it.position,
                it.custom
            )
        }

        // requireNotNull throws IllegalArgumentException if altitudeOrigin was never set, and
        // failsafe!! throws NullPointerException if failsafe() was never called. Both RC-loss
        // fields come from the same failsafe action. The takeoff height is rounded up, e.g. 12.3
        // becomes 13.
        val missionBuilder = wpmlBuilder
            .applyPayloadParam(payloadConfiguration)
            .altitudeOriginAmsl(requireNotNull(this.altitudeOrigin))
            .failsafes(
                onRcLost = this.failsafe!!.rcLossAction.toWpmlExitOnRcLostType(),
                onRcLostAction = this.failsafe!!.rcLossAction.toWpmlRcLostAction(),
                takeoffSecureHeight = ceil(this.takeoffAltitude ?: 0.0).toInt()
            )
            .globalTransitionalSpeed(this.initialSpeed)
            .autoFlightSpeed(autoFlightSpeed.speed)
            .altitudeMode(AltitudeMode.Relative)
            .estimateTime(this.estimatedFlightTime)
            .estimateDistance(this.estimatedFlightDistance)
            .turnType(wpmlTurnType)

        val lastPoint = run {
            var lastPoint: PointBuilder = PointBuilder.create()

            waypoints.forEachIndexed { i, move ->
                if (i != 0) {
                    // Set Speed and build last point
                    lastPoint.speed(move.speed.speed)
                    missionBuilder.addPoint(lastPoint.build())
                    lastPoint = PointBuilder.create()
                }
                // Points are written with AMSL altitudes, so any move not in WGS84 stops the build
                // with IllegalStateException.
                check(move.location.alt.relativeTo is ReferenceSystem.WGS84) {
                    "WPML builder works with Wgs84 location."
                }
                lastPoint
                    .location(
                        move.location.lat,
                        move.location.lon
                    )
                    .altitudeAmsl(move.location.alt.meters)
                    .run {
                        // Matches the diagnostic pass above: the endpoints are forced to
                        // stop-and-turn.
                        if (i == 0 || i == waypoints.size - 1)
                            turnType(WaypointTurnType.StopAndTurn)
                        else turnType(move.turnType)
                    }
                    .run {
                        // Non-stop turns get their radius floored at MIN_CORNER_RADIUS, e.g. 0.05
                        // becomes 0.2. Stop-and-turn sets the radius explicitly to null.
                        if (move.turnType != WaypointTurnType.StopAndTurn) {
                            cornerRadius((move.cornerRadius ?: 0.0).coerceAtLeast(MIN_CORNER_RADIUS))
                        } else cornerRadius(null)
                    }

                // Actions keep the order in which they were added after this move was built.
                move.actions.forEach {
                    lastPoint.addAction(it)
                }
            }
            // The final point has no following move, so it keeps its own speed; with one move that
            // is the only speed.
            waypoints.map { it.speed.speed }.run {
                if (size > 1) {
                    lastPoint.speed(this.last())
                } else {
                    lastPoint.speed(this.first())
                }
            }
            lastPoint.build()
        }
        // The final point is added after the loop, so N moves always yield N points.
        missionBuilder.addPoint(lastPoint)

        val mission = missionBuilder.build()
        // The KMZ bytes are written to a new randomly named file. FileOutputStream throws
        // FileNotFoundException if fileStorage cannot hold it, and use closes the stream even if
        // the write fails.
        val kmz = RouteToKmzAdapter.toKmz(mission)

        val filepath = File(fileStorage, "${UUID.randomUUID()}.kmz")
        FileOutputStream(filepath).use {
            it.write(kmz)
        }

        // Unchecked cast: a caller asking for a T that DjiMission does not satisfy gets a
        // ClassCastException at its own call site.
        return DjiMission.create(
            id = this.id,
            name = this.name,
            wpmlMission = mission,
            kmzFilePath = filepath.path,
            altitudeOrigin = requireNotNull(this.altitudeOrigin)
        ) as T
    }

    /**
     * One waypoint. actions is mutable so that action builders can append to it after the move has
     * been stored in waypoints.
     */
    private class Move(
        val location: Location,
        val turnType: WaypointTurnType,
        val cornerRadius: Double?,
        val speed: Speed,
        val actions: MutableList<Action> = mutableListOf()
    )

    /**
     * Location, turn type and speed are mandatory; the corner radius may stay null.
     * groundElevation and withFollowTerrain accept their input and keep nothing.
     */
    internal class MoveBuilderImpl(
        private val builder: DjiMissionBuilder
    ) : AircraftMission.Builder.MoveBuilder {

        private var location: Location? = null
        /**
         * Internal so that TurnTypeBuilderImpl can write the chosen type back before returning to
         * this builder.
         */
        internal var turnType: WaypointTurnType? = null
        private var cornerRadius: Double? = null
        private var speed: Speed? = null
        private val actions: MutableList<Action> = mutableListOf()

        override fun to(location: Location): AircraftMission.Builder.MoveBuilder {
            this.location = location
            return this
        }

        override fun groundElevation(groundElevation: Double): AircraftMission.Builder.MoveBuilder {
            return this
        }

        override fun speed(speed: Speed): AircraftMission.Builder.MoveBuilder {
            this.speed = speed
            return this
        }

        override fun turnType(): AircraftMission.Builder.TurnTypeBuilder {
            return TurnTypeBuilderImpl(this)
        }

        override fun cornerRadius(radius: Double?): AircraftMission.Builder.MoveBuilder {
            this.cornerRadius = radius
            return this
        }

        override fun withFollowTerrain(): AircraftMission.Builder.MoveBuilder {
            return this
        }

        /**
         * requireNotNull throws IllegalArgumentException for a missing location, turn type or
         * speed. The new Move shares this builder's actions list.
         */
        override fun build(): AircraftMission.Builder {
            val move = Move(
                location = requireNotNull(location),
                turnType = requireNotNull(turnType),
                cornerRadius = cornerRadius,
                speed = requireNotNull(speed),
                actions = actions
            )
            builder.waypoints.add(move)
            // Becoming current is what lets later action calls on the mission builder attach to
            // this waypoint.
            builder.currentMove = move
            return builder
        }
    }

    /**
     * The last selection wins, and build() requires one to have been made.
     */
    internal class TurnTypeBuilderImpl(
        private val moveBuilder: MoveBuilderImpl
    ) : AircraftMission.Builder.TurnTypeBuilder {
        private var turnType: WaypointTurnType? = null
        override fun stopAndTurn(): AircraftMission.Builder.TurnTypeBuilder {
            this.turnType = WaypointTurnType.StopAndTurn
            return this
        }

        override fun straight(): AircraftMission.Builder.TurnTypeBuilder {
            this.turnType = WaypointTurnType.Straight
            return this
        }

        override fun spline(): AircraftMission.Builder.TurnTypeBuilder {
            this.turnType = WaypointTurnType.Spline
            return this
        }

        /**
         * A bank turn is emitted as Straight, the same as straight().
         */
        override fun bankTurn(): AircraftMission.Builder.TurnTypeBuilder {
            this.turnType = WaypointTurnType.Straight
            return this
        }

        override fun build(): AircraftMission.Builder.MoveBuilder {
            moveBuilder.turnType = requireNotNull(this.turnType)
            return moveBuilder
        }
    }

    /**
     * Keeps only the most recently chosen state. If nothing was chosen, build() adds no action.
     */
    private class CameraTriggerStateBuilderImpl(
        private val builder: DjiMissionBuilder
    ) : AircraftMission.Builder.CameraTriggerStateBuilder {
        private var state: Action.CameraTrigger? = null

        override fun on(): AircraftMission.Builder.CameraTriggerStateBuilder {
            state = Action.CameraTrigger.StartRecording
            return this
        }

        override fun off(): AircraftMission.Builder.CameraTriggerStateBuilder {
            state = Action.CameraTrigger.StopRecording
            return this
        }

        override fun singlePhoto(): AircraftMission.Builder.CameraTriggerStateBuilder {
            state = Action.CameraTrigger.SingleShot
            return this
        }

        /**
         * Leaves any previously chosen state unchanged.
         */
        override fun serialPhoto(): AircraftMission.Builder.CameraTriggerStateBuilder {
            // Serial photo is ignored
            return this
        }

        override fun build(): AircraftMission.Builder {
            state?.let { cameraState ->
                builder.currentMove!!.actions.add(cameraState)
            }
            return builder
        }
    }

    /**
     * Unset or NaN angles become null in the action. Tilt is sent as pitch, and zoom is truncated
     * to an integer, e.g. 2.7 becomes 2.
     */
    class PayloadControlBuilderImpl(
        private val builder: DjiMissionBuilder
    ) : AircraftMission.Builder.PayloadControlBuilder {
        private var tilt: Float? = null
        private var roll: Float? = null
        private var yaw: Float? = null
        private var zoomLevel: Float? = null

        override fun tilt(tilt: Float): AircraftMission.Builder.PayloadControlBuilder {
            this.tilt = tilt
            return this
        }

        override fun roll(roll: Float): AircraftMission.Builder.PayloadControlBuilder {
            this.roll = roll
            return this
        }

        override fun yaw(yaw: Float): AircraftMission.Builder.PayloadControlBuilder {
            this.yaw = yaw
            return this
        }

        override fun zoomLevel(zoomLevel: Float): AircraftMission.Builder.PayloadControlBuilder {
            this.zoomLevel = zoomLevel
            return this
        }

        override fun build(): AircraftMission.Builder {
            builder.currentMove!!.actions.add(
                Action.CameraControl(
                    yaw = yaw?.takeIf { !it.isNaN() }?.toDouble(),
                    roll = roll?.takeIf { !it.isNaN() }?.toDouble(),
                    pitch = tilt?.takeIf { !it.isNaN() }?.toDouble(),
                    zoom = zoomLevel?.takeIf { !it.isNaN() }?.toInt()
                )
            )
            return builder
        }
    }

    /**
     * Only time reaches WPML, as the series interval; it is 0 if time() was never called.
     */
    class CameraTriggerByTimeBuilderImpl(
        private val builder: DjiMissionBuilder
    ) : AircraftMission.Builder.CameraTriggerByTimeBuilder {
        private var time: Float = 0f
        private var delay: Float = 0f
        private var count: Int = 0

        override fun time(time: Float): AircraftMission.Builder.CameraTriggerByTimeBuilder {
            this.time = time
            return this
        }

        override fun delay(delay: Float): AircraftMission.Builder.CameraTriggerByTimeBuilder {
            this.delay = delay
            return this
        }

        override fun count(count: Int): AircraftMission.Builder.CameraTriggerByTimeBuilder {
            this.count = count
            return this
        }

        override fun build(): AircraftMission.Builder {
            builder.currentMove!!.actions.add(
                Action.CameraSeriesByTime(
                    interval = time.toDouble()
                )
            )
            return builder
        }
    }

    /**
     * Only distance reaches WPML, as the series interval; it is 0 if distance() was never called.
     */
    class CameraTriggerByDistanceBuilderImpl(
        private val builder: DjiMissionBuilder
    ) : AircraftMission.Builder.CameraTriggerByDistanceBuilder {
        private var distance: Float = 0f
        private var delay: Float = 0f
        private var count: Int = 0

        override fun distance(distance: Float): AircraftMission.Builder.CameraTriggerByDistanceBuilder {
            this.distance = distance
            return this
        }

        override fun delay(delay: Float): AircraftMission.Builder.CameraTriggerByDistanceBuilder {
            this.delay = delay
            return this
        }

        override fun count(count: Int): AircraftMission.Builder.CameraTriggerByDistanceBuilder {
            this.count = count
            return this
        }

        override fun build(): AircraftMission.Builder {
            builder.currentMove!!.actions.add(
                Action.CameraSeriesByDistance(
                    interval = distance.toDouble()
                )
            )
            return builder
        }
    }

    /**
     * Defaults to one run over 30.0 distance units. A direction must be chosen, or build() throws
     * IllegalArgumentException.
     */
    class LidarCalibrationBuilderImpl(
        private val builder: DjiMissionBuilder
    ) : AircraftMission.Builder.LidarCalibrationBuilder {
        private var distance: Double = 30.0
        private var times: Int = 1
        private var direction: Action.LidarCalibration.Direction? = null

        override fun times(times: Int): AircraftMission.Builder.LidarCalibrationBuilder {
            this.times = times
            return this
        }

        override fun distance(distance: Double): AircraftMission.Builder.LidarCalibrationBuilder {
            this.distance = distance
            return this
        }

        override fun backward(): AircraftMission.Builder.LidarCalibrationBuilder {
            this.direction = Action.LidarCalibration.Direction.Backward
            return this
        }

        override fun forward(): AircraftMission.Builder.LidarCalibrationBuilder {
            this.direction = Action.LidarCalibration.Direction.Forward
            return this
        }

        override fun build(): AircraftMission.Builder {
            builder.currentMove!!.actions.add(
                Action.LidarCalibration(
                    direction = requireNotNull(direction),
                    distance = distance,
                    times = times
                )
            )
            return builder
        }
    }

    /**
     * The when has no else branch, so every VehiclePlatform value must appear; the listed
     * platforms without a WPML counterpart are rejected with IllegalArgumentException.
     */
    private fun wpmlVehiclePlatform(vehiclePlatform: VehiclePlatform): Platform {
        return when (vehiclePlatform) {
            VehiclePlatform.DjiMavic3Enterprise     -> Platform.DjiMavic3Enterprise
            VehiclePlatform.DjiMavic3Thermal        -> Platform.DjiMavic3Thermal
            VehiclePlatform.DjiMavic3Multispectral  -> Platform.DjiMavic3Multispectral
            VehiclePlatform.DjiMatrice300RTK        -> Platform.DjiMatrice300Rtk
            VehiclePlatform.DjiMatrice350RTK        -> Platform.DjiMatrice350Rtk
            VehiclePlatform.DjiMatrice30            -> Platform.DjiMatrice30
            VehiclePlatform.DjiMatrice30Thermal     -> Platform.DjiMatrice30Thermal
            VehiclePlatform.DjiMatrice4E            -> Platform.DjiMatrice4E
            VehiclePlatform.DjiMatrice4T            -> Platform.DjiMatrice4T
            VehiclePlatform.DjiMatrice400           -> Platform.DjiMatrice400
            VehiclePlatform.DjiMini4Pro             -> Platform.DjiMini4Pro
            VehiclePlatform.DjiMatrice4D            -> Platform.DjiMatrice4D
            VehiclePlatform.DjiMatrice4TD           -> Platform.DjiMatrice4TD
            VehiclePlatform.DjiMatrice3D,
            VehiclePlatform.DjiMatrice3TD,
            VehiclePlatform.DjiMavic2Zoom,
            VehiclePlatform.DjiMavic2Pro,
            VehiclePlatform.Emulator -> throw IllegalArgumentException(
                "Platform $vehiclePlatform not support WPML"
            )
        }
    }

    /**
     * Continue resumes the route. Every other action makes the aircraft run the action chosen by
     * toWpmlRcLostAction.
     */
    private fun FailsafeAction.toWpmlExitOnRcLostType(): ExitOnRcLostType {
        return when (this) {
            FailsafeAction.ReturnHome,
            FailsafeAction.Land,
            FailsafeAction.Wait -> ExitOnRcLostType.ExecuteLostAction
            FailsafeAction.Continue -> ExitOnRcLostType.GoContinue
        }
    }

    /**
     * Continue yields null because no separate lost action applies when the route simply
     * continues.
     */
    private fun FailsafeAction.toWpmlRcLostAction(): RcLostAction? {
        return when (this) {
            FailsafeAction.ReturnHome -> RcLostAction.GoBack
            FailsafeAction.Land -> RcLostAction.Landing
            FailsafeAction.Wait -> RcLostAction.Hover
            FailsafeAction.Continue -> null
        }
    }
}
