/*
 * Turns a route into a native aircraft route builder taken fresh from a caller's factory, from
 * either a ground-station upload or a library route. Both overloads set the route-wide values
 * first and then append actions through addActions, which walks the route actions in list order
 * and drives the builder's sub-builders. Ground-station subcommands are first turned into route
 * actions by toRouteAction, which drops the payload-info and payload-configuration commands; those
 * two set the payload and its settings instead, the last of each kind winning. isTTFRoute decides
 * terrain following from the same subcommands.
 */
package com.dalrevo.facade.route.adapter

import com.dalrevo.companion.route.Route
import com.dalrevo.facade.route.Altitude
import com.dalrevo.facade.route.Failsafe
import com.dalrevo.facade.route.FailsafeAction
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.route.PayloadConfiguration
import com.dalrevo.facade.route.Speed
import com.dalrevo.facade.route.TurnType
import com.dalrevo.facade.spatial.ReferenceSystem
import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.Payload
import ucs.vsm.sdk.commands.MissionActionsMap
import ucs.vsm.sdk.commands.UploadArgs
import ucs.vsm.sdk.commands.MissionAction as UcsAction

/**
 * Fills a native route builder from a route: one sent by the ground station, or one of the
 * route library.
 */
object BuilderAdapters {

    /**
     * A ground-station route is flown by terrain following when it says so or any move asks for
     * it.
     */
    fun isTTFRoute(args: UploadArgs): Boolean =
        args.terrainFollowing || args.subcommands.any { it is UcsAction.Move && it.followTerrain }

    /**
     * The builder of a ground-station route. Its payload is the one a payload_info action names,
     * else [payload], the one on the aircraft.
     */
    fun toBuilder(
        args: UploadArgs,
        payload: Payload?,
        builderFactory: () -> AircraftMission.Builder,
        buildPayload: (UcsAction.DjiPayloadInfo) -> Payload?
    ): AircraftMission.Builder = builderFactory().apply {
        // The ground-station route id serves as both the route id and the UCS id; library routes
        // set only the id.
        id(args.routeId)
        ucsId(args.routeId)
        name(args.routeName)
        relativeTo(ReferenceSystem.WGS84)
        altitudeOrigin(args.altitudeOrigin)
        safeAltitude(args.safeAltitude)
        takeoffAltitude(args.takeoffAltitude)
        initialSpeed(args.initialSpeed)
        estimatedFlightDistance(args.estimatedFlightDistance)
        estimatedFlightTime(args.estimatedFlightTime)
        // Looked up by name, so an RC-loss action with no FailsafeAction of the same name makes
        // valueOf throw IllegalArgumentException and no builder is returned.
        failsafe(Failsafe(FailsafeAction.valueOf(args.rcLostAction.name)))
        // Uses the last payload_info command: with two of them the second is built. When none is
        // present, or buildPayload returns null for it, the aircraft's payload is used, which may
        // itself be null.
        payload(args.subcommands.filterIsInstance<UcsAction.DjiPayloadInfo>().lastOrNull()?.let(buildPayload) ?: payload)
        // The last payload configuration command, always read as lidar settings; without one the
        // configuration is null.
        payloadConfiguration(args.subcommands.filterIsInstance<UcsAction.PayloadConfiguration>().lastOrNull()?.let {
            PayloadConfiguration.Lidar(it.returnMode, it.samplingRate, it.scanningMode, it.colorizedPointCloud)
        })
        // Built from all subcommands, settings commands included, while the actions added below
        // leave those out.
        actionsMap(MissionActionsMap.buildDefault(args.subcommands))
        addActions(args.subcommands.mapNotNull { it.toRouteAction() })
    }

    /**
     * The builder of a library route, its altitudes taken over [altitudeOrigin].
     */
    fun toBuilder(
        route: Route,
        altitudeOrigin: Double,
        builderFactory: () -> AircraftMission.Builder,
        buildPayload: (com.dalrevo.facade.route.Payload) -> Payload?
    ): AircraftMission.Builder = builderFactory().apply {
        id(route.id)
        name(route.name)
        relativeTo(ReferenceSystem.WGS84)
        altitudeOrigin(altitudeOrigin)
        safeAltitude(route.safeAltitude)
        takeoffAltitude(route.takeoffAltitude)
        initialSpeed(route.initialSpeed)
        estimatedFlightDistance(route.estimatedFlightDistance)
        estimatedFlightTime(route.estimatedFlightTime)
        failsafe(route.failsafe)
        // Unlike the ground-station overload, no aircraft payload stands in: a route without a
        // payload, or one buildPayload cannot map, gives a null payload.
        payload(route.payload?.let(buildPayload))
        // Taken from the route's payload even when buildPayload returned null for it.
        payloadConfiguration(route.payload?.configuration)
        addActions(route.missionActions)
    }

    /**
     * Appends each action in list order, which the builder needs because a non-move action belongs
     * to the move before it. Every when here is exhaustive over a sealed class or enum, so a new
     * action or constant fails to compile until it gets a branch.
     */
    private fun AircraftMission.Builder.addActions(actions: List<MissionAction>) {
        actions.forEach { action ->
            when (action) {
                is MissionAction.Move -> move().to(action.location).speed(action.speed).cornerRadius(action.cornerRadius)
                    .apply {
                        // Ground elevation is set only when known, and terrain following is only
                        // switched on, never off, so the builder's own values hold otherwise.
                        action.groundElevation?.let { groundElevation(it) }
                        if (action.followTerrain) withFollowTerrain()
                    }
                    .turnType().apply {
                        // One native call per TurnType. After it, the first build() ends the
                        // turn-type step and the second ends the move.
                        when (action.turnType) {
                            TurnType.StopAndTurn -> stopAndTurn()
                            TurnType.Straight -> straight()
                            TurnType.BankTurn -> bankTurn()
                            TurnType.Spline -> spline()
                        }
                    }.build().build()

                is MissionAction.CameraTrigger -> cameraTriggerStateBuilder().apply {
                    when (action.cameraTriggerState) {
                        MissionAction.CameraTrigger.State.On -> on()
                        MissionAction.CameraTrigger.State.Off -> off()
                        MissionAction.CameraTrigger.State.SinglePhoto -> singlePhoto()
                        MissionAction.CameraTrigger.State.SerialPhoto -> serialPhoto()
                    }
                }.build()

                is MissionAction.CameraTriggerByTime ->
                    cameraTriggerByTimeBuilder().time(action.time).count(action.count).delay(action.delay).build()

                is MissionAction.CameraTriggerByDistance ->
                    cameraTriggerByDistanceBuilder().distance(action.distance).count(action.count).delay(action.delay).build()

                is MissionAction.SetHeading -> setHeading(action.heading)
                is MissionAction.Poi.SetPoi -> setPoi(action.location)
                // Data objects need no is check: they match by equality with the single instance.
                MissionAction.Poi.ResetPoi -> resetPoi()
                is MissionAction.Land -> land(action.speed)
                MissionAction.LidarControl.StartRecord -> startLidarRecord()
                MissionAction.LidarControl.StopRecord -> stopLidarRecord()

                is MissionAction.LidarCalibration -> lidarCalibrationBuilder().distance(action.distance).times(action.times)
                    .apply {
                        when (action.direction) {
                            MissionAction.LidarCalibration.Direction.Forward -> forward()
                            MissionAction.LidarCalibration.Direction.Backward -> backward()
                        }
                    }.build()

                is MissionAction.PayloadControl -> payloadControlBuilder().apply {
                    // Only the given axes and zoom reach the builder; a PayloadControl with just
                    // tilt = -90f calls tilt(-90f) and nothing else.
                    action.yaw?.let { yaw(it) }
                    action.roll?.let { roll(it) }
                    action.tilt?.let { tilt(it) }
                    action.zoomLevel?.let { zoomLevel(it) }
                }.build()

                is MissionAction.Wait -> wait(action.time)
                MissionAction.Takeoff -> takeoff()
                MissionAction.Drop -> drop()
            }
        }
    }

    /**
     * The route action of a ground-station action; null for the route settings (payload info and
     * configuration), which are not actions.
     */
    internal fun UcsAction.toRouteAction(): MissionAction? = when (this) {
        is UcsAction.Move -> MissionAction.Move(
            location = Location.fromRadians(latitude, longitude, Altitude(altitudeAmsl, ReferenceSystem.WGS84)),
            speed = Speed(speed),
            turnType = TurnType.valueOf(turnType.name),
            cornerRadius = cornerRadius,
            groundElevation = groundElevation,
            followTerrain = followTerrain
        )
        is UcsAction.Wait -> MissionAction.Wait(time.toFloat())
        is UcsAction.SetHeading -> MissionAction.SetHeading(heading.toFloat())
        is UcsAction.SetPoi -> MissionAction.Poi.SetPoi(
            Location.fromRadians(latitude, longitude, Altitude(altitudeAmsl, ReferenceSystem.WGS84))
        )
        // The singleton ground-station actions are matched by equality and become the route's data
        // objects. Time, heading and distance values are narrowed to Float. Turn types and camera
        // states are mapped by name with valueOf, which throws for a name the route model lacks.
        UcsAction.ResetPoi -> MissionAction.Poi.ResetPoi
        is UcsAction.CameraTrigger -> MissionAction.CameraTrigger(MissionAction.CameraTrigger.State.valueOf(state.name))
        is UcsAction.CameraTriggerByTime -> MissionAction.CameraTriggerByTime(time.toFloat(), count, delay)
        is UcsAction.CameraTriggerByDistance -> MissionAction.CameraTriggerByDistance(distance.toFloat(), count, delay)
        is UcsAction.PayloadControl -> MissionAction.PayloadControl(yaw = yaw, roll = roll, tilt = tilt, zoomLevel = zoomLevel)
        UcsAction.Takeoff -> MissionAction.Takeoff
        is UcsAction.Land -> MissionAction.Land(speed)
        UcsAction.Drop -> MissionAction.Drop
        is UcsAction.LidarControl -> if (start) MissionAction.LidarControl.StartRecord else MissionAction.LidarControl.StopRecord
        is UcsAction.LidarCalibration -> MissionAction.LidarCalibration(
            if (forward) MissionAction.LidarCalibration.Direction.Forward else MissionAction.LidarCalibration.Direction.Backward,
            distance,
            times
        )
        is UcsAction.PayloadConfiguration, is UcsAction.DjiPayloadInfo -> null
    }
}
