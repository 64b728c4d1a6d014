/*
 * Collects a drone waypoint mission through chained setters and turns it into two WPML documents,
 * a template and a wayline, returned together as a WpmlMission. The setters fill a shared
 * MissionConfig plus builder fields (points, payload, altitude mode, speeds, times). build()
 * checks the inputs, sets the finish action, then builds template placemarks and their folder,
 * resets the action id counters, and builds wayline placemarks and their folder. Both documents
 * hold the same MissionConfig instance, and the action and action-group ids come from counters on
 * the builder that buildActionGroups advances.
 */
package wpml

import kml.Placemark

import wpml.builder.AltitudeMode
import wpml.builder.CustomPayloadInfo
import wpml.builder.ExitOnRcLostType
import wpml.builder.Platform
import wpml.builder.Point
import wpml.builder.Position
import wpml.builder.RcLostAction
import wpml.builder.WaypointTurnType
import wpml.builder.WpmlMission
import wpml.builder.toWpmlModel
import wpml.mapping.ActionTriggerType
import wpml.mapping.CoordinateMode
import wpml.mapping.ExecuteHeightMode
import wpml.mapping.FinishActionType
import wpml.mapping.FlyToWaylineMode
import wpml.mapping.FocusMode
import wpml.mapping.GimbalPitchMode
import wpml.mapping.HeightMode
import wpml.mapping.ImageFormat
import wpml.mapping.MeteringMode
import wpml.mapping.ReturnMode
import wpml.mapping.SamplingRate
import wpml.mapping.ScanningMode
import wpml.mapping.TemplateType
import wpml.mapping.WaypointHeadingMode
import wpml.mapping.WaypointTurnMode

/**
 * Every setter returns the builder itself. Order matters: drone() must come before payload(), and
 * payload() before cameraPayloadParam() or lidarPayloadParam(), since those read the platform and
 * position that the earlier calls store.
 */
class Builder {
    companion object {
        /**
         * Used as the mode of every action group this builder creates.
         */
        private const val WPML_ACTION_GROUP_MODE = "sequence"

        fun newBuilder() = Builder()

        /**
         * On the Matrice 300 RTK and 350 RTK, a payload type equal to this value is rewritten to
         * FIXED_CUSTOM_PAYLOAD_TYPE in payload().
         */
        private const val BROKEN_CUSTOM_PAYLOAD_TYPE = 65534

        private const val FIXED_CUSTOM_PAYLOAD_TYPE = 65535
    }

    /**
     * Has no default, so altitudeMode() must be called before build(); otherwise the first read,
     * while template placemarks are built, throws.
     */
    private lateinit var wpmlDocumentAltitudeMode: AltitudeMode
    private var altitudeOriginAmsl: Double = 0.0
    private var estimateDistance: Double = 0.0
    private var estimateTime: Double = 0.0
    private var autoFlightSpeed: Double = 0.0
    private var globalTurnType: WaypointTurnType? = null
    private var creationTime: Long = 0
    private var updateTime: Long = 0
    /**
     * One instance filled by drone(), payload(), globalTransitionalSpeed() and failsafes(), with
     * finishAction set in build(); both documents hold this same object.
     */
    private val missionConfig = MissionConfig()
    private val points = mutableListOf<Point>()

    private var payloadInfo: PayloadInfo? = null
    private var platform: Platform? = null

    // region Template
    private val templateWpml = Wpml()
    private val templateDocument = WpmlDocument()
    // endregion

    // region Wayline
    private val waylineWpml = Wpml()
    private val waylineDocument = WpmlDocument()
    // endregion

    private var position: Position = Position.MountPoint0

    private var payloadParameters: PayloadParam? = null

    fun drone(platform: Platform) = apply {
        this.platform = platform
        missionConfig.droneInfo =
            DroneInfo(platform.droneType.wpmlValue, platform.droneType.wpmlSubEnumValue)
    }

    fun payload(payloadType: Int, position: Position) = payload(payloadType, null, position)

    @JvmOverloads
    fun payload(
        payloadType: Int,
        payloadSubtype: Int?,
        position: Position,
        customPayload: CustomPayloadInfo? = null
    ) = apply {
        // Throws if drone() has not been called yet.
        val selectedPlatform = platform ?: throw IllegalArgumentException("Set platform before payload!")

        var type = payloadType
        // For example, type 65534 on DjiMatrice300Rtk becomes 65535, while the same type on any
        // other platform is kept as given.
        if ((selectedPlatform == Platform.DjiMatrice300Rtk || selectedPlatform == Platform.DjiMatrice350Rtk) && payloadType == BROKEN_CUSTOM_PAYLOAD_TYPE) {
            type = FIXED_CUSTOM_PAYLOAD_TYPE
        }

        payloadInfo = PayloadInfo(
            type,
            payloadSubtype,
            position.toWpmlModel()
        ).apply {
            // The custom payload fields are copied only when a CustomPayloadInfo is passed;
            // otherwise they keep PayloadInfo's own defaults.
            customPayload?.let { payload ->
                customPayloadName = payload.name
                this.focalLength = payload.focalLength
                this.sensorW = payload.sensorW
                this.sensorH = payload.sensorH
                this.imageW = payload.imageW
                this.imageH = payload.imageH
                minShootInterval = payload.minShootInterval
            }
        }
        this.position = position
        // Replaces the whole list, so a second payload() call overwrites the first, and the
        // mission carries one payload.
        missionConfig.payloadInfo = listOf(payloadInfo!!)
    }

    fun cameraPayloadParam(
        imageFormat: List<ImageFormat>,
        focusMode: FocusMode,
        meteringMode: MeteringMode,
        dewarpingEnabled: Boolean,
        photoSize: String = "default_l"
    ) = apply {
        // The key comes from the position at the time of this call, so calling this before
        // payload() keys the parameters to MountPoint0.
        payloadParameters = PayloadParam(
            position.toWpmlModel().key,
            focusMode,
            meteringMode,
            dewarpingEnabled,
            returnMode = null,
            samplingRate = null,
            scanningMode = null,
            modelColoringEnable = null,
            imageFormat = imageFormat,
            photoSize = photoSize
        )
    }

    fun lidarPayloadParam(
        returnMode: ReturnMode,
        samplingRate: SamplingRate,
        scanningMode: ScanningMode,
        modelColoringEnable: Boolean,
        imageFormat: List<ImageFormat> = listOf(ImageFormat.VISIBLE),
        photoSize: String = "default_l"
    ) = apply {
        // Focus, metering and dewarping stay null for a lidar payload, while the three camera-only
        // fields of cameraPayloadParam are filled here instead.
        payloadParameters = PayloadParam(
            position.toWpmlModel().key,
            null,
            null,
            null,
            returnMode = returnMode,
            samplingRate = samplingRate,
            scanningMode = scanningMode,
            modelColoringEnable = modelColoringEnable,
            imageFormat = imageFormat,
            photoSize = photoSize
        )
    }

    fun globalTransitionalSpeed(speed: Double) = apply {
        missionConfig.globalTransitionalSpeed = speed
    }

    fun addPoint(point: Point) = apply {
        points.add(point)
    }

    fun altitudeMode(altitudeMode: AltitudeMode) = apply {
        wpmlDocumentAltitudeMode = altitudeMode
    }

    fun altitudeOriginAmsl(altitudeOriginAmsl: Double) = apply {
        this.altitudeOriginAmsl = altitudeOriginAmsl
    }

    fun estimateDistance(estimateDistance: Double) = apply {
        this.estimateDistance = estimateDistance
    }

    fun estimateTime(estimateTime: Double) = apply {
        this.estimateTime = estimateTime
    }

    fun autoFlightSpeed(speed: Double) = apply {
        autoFlightSpeed = speed
    }

    fun turnType(type: WaypointTurnType) = apply {
        globalTurnType = type
    }

    fun creationTime(creationTime: Long) = apply {
       this.creationTime = creationTime
    }

    fun updateTime(updateTime: Long) = apply {
        this.updateTime = updateTime
    }

    fun failsafes(
        onRcLost: ExitOnRcLostType,
        onRcLostAction: RcLostAction?,
        takeoffSecureHeight: Int
    ) = apply {
        missionConfig.apply {
            exitOnRCLost =
                when (onRcLost) {
                    ExitOnRcLostType.GoContinue -> wpml.mapping.ExitOnRcLostType.GO_CONTINUE
                    ExitOnRcLostType.ExecuteLostAction -> wpml.mapping.ExitOnRcLostType.EXECUTE_LOST_ACTION
                }
            // A null action leaves any earlier executeRCLostAction unchanged.
            if (onRcLostAction != null) {
                executeRCLostAction = onRcLostAction.toWpmlModel()
            }
            this.takeOffSecurityHeight = takeoffSecureHeight
            // Every call to failsafes() sets the fly-to-wayline mode to SAFELY.
            flyToWaylineMode = FlyToWaylineMode.SAFELY
        }
    }

    /**
     * Set in build() from the last point's actions and used to pick the finish action.
     */
    private var isLastPointLanding = false

    /**
     * Builds the template folder: WGS84 coordinates, a height mode taken from the altitude mode,
     * manual gimbal pitch, heading that follows the wayline, and the given placemarks as its
     * features.
     */
    private fun buildFolder(placemarks: List<Placemark>) = WpmlFolder().apply {
        this.templateType = TemplateType.WAYPOINT
        this.templateId = 0
        this.waylineCoordinateSysParam = WaylineCoordinateSysParam().apply {
            this.coordinateMode = CoordinateMode.WGS84
            heightMode = when (wpmlDocumentAltitudeMode) {
                AltitudeMode.Absolute -> HeightMode.EGM96
                AltitudeMode.Relative -> HeightMode.RTSP
            }
        }
        this.autoFlightSpeed = this@Builder.autoFlightSpeed
        this.globalHeight = 0.0
        this.caliFlightEnable = false
        this.gimbalPitchMode = GimbalPitchMode.MANUAL
        this.globalWaypointHeadingParam = WaypointHeadingParam().apply {
            this.waypointHeadingMode = WaypointHeadingMode.FOLLOW_WAYLINE
            this.waypointHeadingAngle = 0
        }

        // payloadParam is set only if one of the payload parameter methods was called.
        payloadParameters?.let {
            this.payloadParam = it
        }
        val wpPlacemarks = placemarks.filterIsInstance<WpmlPlacemark>()

        // The turn type set through turnType() becomes the global mode, else the turn mode of the
        // first waypoint placemark (first() throws if there is no WpmlPlacemark). Straight lines
        // are used unless that mode is SPLINE.
        val globalTurnMode = globalTurnType?.toWpmlModel() ?: wpPlacemarks.first().waypointTurnParam.waypointTurnMode
        globalWaypointTurnMode = globalTurnMode
        // For example, a SPLINE mode gives false, and every other turn mode gives true.
        globalUseStraightLine = globalTurnMode != WaypointTurnMode.SPLINE

        this.featureList = placemarks.toList()
    }

    /**
     * These counters are shared by every buildActionGroups call, so ids keep rising across all
     * waypoints of one document rather than restarting per point.
     */
    private var actionGlobalId = 0

    private var actionGroupGlobalId = 0

    /**
     * Builds the wayline folder, whose execute-height mode mirrors the template's height mode
     * (Absolute to WGS84, Relative to relative-to-start-point).
     */
    private fun buildWaylineFolder(placemarks: List<Placemark>) = WpmlFolder().apply {
        this.templateId = 0
        this.executeHeightMode = when (wpmlDocumentAltitudeMode) {
            AltitudeMode.Absolute -> ExecuteHeightMode.WGS84
            AltitudeMode.Relative -> ExecuteHeightMode.RelativeToStartPoint
        }
        this.waylineId = 0
        // A distance or time of zero counts as not given, and the field is left unset.
        if (this@Builder.estimateDistance != 0.0) {
            this.distance = this@Builder.estimateDistance
        }
        if (this@Builder.estimateTime != 0.0) {
            this.duration = this@Builder.estimateTime
        }
        this.autoFlightSpeed = this@Builder.autoFlightSpeed

        this.featureList = placemarks.toList()
    }

    /**
     * A Poi.Start carries over to later points until a point's first heading action is a Poi.End
     * or SetHeading. For example, with A holding Poi.Start, B holding no heading action and C
     * holding SetHeading, both A and B get A's start and C gets none.
     */
    private fun buildTemplatePlacemarks(): List<WpmlPlacemark> {
        val placemarks = mutableListOf<WpmlPlacemark>()
        var index = 0
        var startPoiAction: wpml.builder.Action.Poi.Start? = null
        for (point in points) {
            // The first heading-related action of the point decides the heading
            val headingAction = point.actions.firstOrNull {
                it is wpml.builder.Action.SetHeading || it is wpml.builder.Action.Poi
            }
            if (headingAction is wpml.builder.Action.Poi.Start) {
                startPoiAction = headingAction
            }
            if (headingAction is wpml.builder.Action.Poi.End || headingAction is wpml.builder.Action.SetHeading) {
                startPoiAction = null
            }

            placemarks += point.toWpmlTemplatePlacemark(
                index,
                wpmlDocumentAltitudeMode,
                altitudeOriginAmsl,
                headingAction = headingAction,
                startedPoiAction = startPoiAction
            ).apply {
                // The finish index is the next waypoint, except on the last point, where it stays
                // the same; for three points the pairs are (0,1), (1,2) and (2,2).
                actionGroup = buildActionGroups(point, index, if (index == points.size - 1) index else index + 1)
            }
            index++
        }
        return placemarks
    }

    private fun buildWaylinePlacemarks(): List<WpmlPlacemark> {
        val placemarks = mutableListOf<WpmlPlacemark>()
        var index = 0
        var startPoiAction: wpml.builder.Action.Poi.Start? = null
        for (point in points) {
            // The first heading-related action of the point decides the heading
            val headingAction = point.actions.firstOrNull {
                it is wpml.builder.Action.SetHeading || it is wpml.builder.Action.Poi
            }

            if (headingAction is wpml.builder.Action.Poi.Start) {
                startPoiAction = headingAction
            }
            if (headingAction is wpml.builder.Action.Poi.End || headingAction is wpml.builder.Action.SetHeading) {
                startPoiAction = null
            }

            placemarks += point.toWpmlWaylinePlacemark(
                index,
                wpmlDocumentAltitudeMode,
                altitudeOriginAmsl,
                headingAction = headingAction,
                startedPoiAction = startPoiAction
            ).apply {
                // The true flag makes buildActionGroups include LidarCalibration actions, which
                // the template pass drops.
                actionGroup = buildActionGroups(point, index, if (index == points.size - 1) index else index + 1, true)
            }
            index++
        }
        return placemarks
    }

    /**
     * Turns one point's actions into WPML action groups. Plain actions gather into one reach-point
     * group on this waypoint, while each camera series action gets its own group spanning to the
     * finish index. Action ids come from actionGlobalId in the order the actions appear.
     */
    private fun buildActionGroups(
        point: Point,
        waypointStartActionIndex: Int,
        waypointFinishActionIndex: Int,
        isWayline: Boolean = false
    ): List<ActionGroup> {
        val actionGroups = mutableListOf<ActionGroup>()

        // Covers only the current waypoint, since start and end index are equal, and fires when
        // the drone reaches it.
        val defaultActionGroup = ActionGroup().apply {
            this.actionGroupStartIndex = waypointStartActionIndex
            this.actionGroupEndIndex = waypointStartActionIndex
            this.actionGroupMode = WPML_ACTION_GROUP_MODE
            this.actionTrigger = ActionTrigger(ActionTriggerType.REACH_POINT, null)
        }

        val actions = mutableListOf<Action>()
        for (action in point.actions) {
            val curActions = mutableListOf<Action>()
            when (action) {
                is wpml.builder.Action.CameraTrigger.SingleShot -> {
                    curActions.add(action.toWpmlAction(actionGlobalId++, position.toWpmlModel()))
                }
                is wpml.builder.Action.CameraTrigger.StartRecording -> {
                    curActions.add(action.toWpmlAction(actionGlobalId++, position.toWpmlModel()))
                }
                is wpml.builder.Action.CameraTrigger.StopRecording -> {
                    curActions.add(action.toWpmlAction(actionGlobalId++, position.toWpmlModel()))
                }
                is wpml.builder.Action.CameraControl -> {
                    // Each non-null axis becomes its own action, in roll, yaw, pitch, zoom order;
                    // a control with only yaw and pitch uses two ids.
                    if (action.roll != null) {
                        curActions.add(
                            action.rollToWpmlAction(
                                actionGlobalId++
                            )
                        )
                    }
                    if (action.yaw != null) {
                        curActions.add(
                            action.yawToWpmlAction(
                                actionGlobalId++
                            )
                        )
                    }
                    if (action.pitch != null) {
                        curActions.add(
                            action.tiltToWpmlAction(
                                actionGlobalId++
                            )
                        )
                    }
                    if (action.zoom != null) {
                        curActions.add(action.zoomToWpmlAction(actionGlobalId++))
                    }
                }
                is wpml.builder.Action.SetHeading -> {
                    curActions.add(action.toWpmlAction(actionGlobalId++))
                }
                is wpml.builder.Action.Wait -> {
                    curActions.add(action.toWpmlAction(actionGlobalId++))
                }
                is wpml.builder.Action.StartLidar -> {
                    curActions.add(action.toWpmlAction(actionGlobalId++))
                }
                is wpml.builder.Action.EndLidar -> {
                    curActions.add(action.toWpmlAction(actionGlobalId++))
                }
                is wpml.builder.Action.CameraSeriesByTime -> {
                    // Timed series run from this waypoint to the finish index under their own
                    // group and group id.
                    actionGroups.add(ActionGroup().apply {
                        actionGroupId = actionGroupGlobalId++
                        actionGroupStartIndex = waypointStartActionIndex
                        actionGroupEndIndex = waypointFinishActionIndex
                        actionGroupMode = WPML_ACTION_GROUP_MODE
                        actionTrigger = ActionTrigger(ActionTriggerType.MULTIPLE_TIMING, actionTriggerParams = action.interval)
                        this.action = listOf(action.toWpmlAction(actionGlobalId++, position.toWpmlModel()))
                    })
                }
                is wpml.builder.Action.CameraSeriesByDistance -> {
                    actionGroups.add(ActionGroup().apply {
                        actionGroupId = actionGroupGlobalId++
                        actionGroupStartIndex = waypointStartActionIndex
                        actionGroupEndIndex = waypointFinishActionIndex
                        actionGroupMode = WPML_ACTION_GROUP_MODE
                        // The distance interval is converted to Double before it goes into the
                        // trigger parameters.
                        actionTrigger = ActionTrigger(ActionTriggerType.MULTIPLE_DISTANCE, actionTriggerParams = action.interval.toDouble())
                        this.action = listOf(action.toWpmlAction(actionGlobalId++, position.toWpmlModel()))
                    })
                }
                is wpml.builder.Action.LidarCalibration -> {
                    if (isWayline) curActions.add(action.toWpmlAction(actionGlobalId++))
                }
                is wpml.builder.Action.Poi.Start,
                is wpml.builder.Action.Poi.End,
                wpml.builder.Action.Landing -> { /* do nothing */ }
            }
            actions.addAll(curActions)
        }
        // The default group's id is taken after the loop, so series groups get lower ids. For
        // example, a point with SingleShot then CameraSeriesByTime, starting from zero counters,
        // gives the shot id 0, the series action id 1, the series group id 0 and the default group
        // id 1.
        if (actions.isNotEmpty()) {
            defaultActionGroup.actionGroupId = actionGroupGlobalId++
            defaultActionGroup.action = actions
            // It goes first in the list even though its id is assigned last; with no plain
            // actions, no default group is added.
            actionGroups.add(0, defaultActionGroup)
        }
        return actionGroups
    }

    fun build(): WpmlMission {
        // Distance and time may be zero, but speed must be positive and at least one point must
        // exist, or build() throws IllegalStateException.
        check(estimateDistance >= 0) { "Distance cannot be less 0" }
        check(estimateTime >= 0) { "Time cannot be less 0" }
        check(autoFlightSpeed > 0) { "Speed cannot be less or equal to 0" }
        check(points.isNotEmpty()) { "Cannot create WPML document without points" }
        templateWpml.apply {
            feature = templateDocument
        }

        // Only the last point's actions are checked; a Landing on an earlier point does not change
        // the finish action.
        isLastPointLanding = points.last().actions.contains(wpml.builder.Action.Landing)
        missionConfig.apply {
            finishAction = if (isLastPointLanding) FinishActionType.AUTO_LAND else FinishActionType.NO_ACTION
        }
        templateDocument.apply {
            this.missionConfig = this@Builder.missionConfig
            // Template placemarks are built first, and they advance the shared id counters.
            featureList = listOf(buildFolder(buildTemplatePlacemarks()))
            this.createTime = creationTime
            this.updateTime = this@Builder.updateTime
        }

        waylineWpml.apply {
            feature = waylineDocument
        }
        waylineDocument.apply {
            missionConfig = this@Builder.missionConfig
            // The counters restart at zero before the wayline pass, so wayline action and group
            // ids are numbered from zero again instead of carrying on from the template's
            // numbering.
            actionGlobalId = 0
            actionGroupGlobalId = 0
            featureList = listOf(buildWaylineFolder(buildWaylinePlacemarks()))
        }

        // The wayline document comes first and the template second in the returned mission.
        return WpmlMission(waylineWpml, templateWpml)
    }
}
