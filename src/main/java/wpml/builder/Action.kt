/*
 * Defines the actions a mission builder can attach to waypoints, each as a subclass of a sealed
 * Action. Each variant turns itself into output objects: wpml.Action instances with an actuator
 * function and parameter block, or a WaypointHeadingParam in the case of Poi and SetHeading. The
 * caller supplies every actionId, and sometimes the payload position. Angles are held in radians
 * and converted to degrees, then passed through WpmlMathUtil.toPlusMinus180. CameraControl splits
 * into one action per axis, and its converters must only be called for fields that are non-null.
 */
package wpml.builder

import wpml.ActionActuatorFuncParam
import wpml.WaypointHeadingParam
import wpml.WaypointPoiCoordinate
import wpml.mapping.ActionActuatorFunc
import wpml.mapping.AircraftPathMode
import wpml.mapping.GimbalRotateMode
import wpml.mapping.PayloadPosition
import wpml.mapping.RecordPointCloudOperations
import wpml.mapping.WaypointHeadingMode
import wpml.utils.WpmlMathUtil

/**
 * Because the class is sealed, a when over Action in this module can list every variant without an
 * else branch.
 */
sealed class Action {

    data object StartLidar : Action() {

        /**
         * Each call builds a fresh wpml.Action; nothing here checks that actionId is unique, which
         * is left to the caller.
         */
        internal fun toWpmlAction(actionId: Int) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.RECORD_POINT_CLOUD
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.payloadPositionIndex = PayloadPosition.MOUNT_0
                    param.recordPointCloudOperate = RecordPointCloudOperations.START_RECORD
                }
        }
    }

    /**
     * Differs from StartLidar only in the record operation; nothing in this class checks that the
     * two appear in pairs.
     */
    data object EndLidar : Action() {

        internal fun toWpmlAction(actionId: Int) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.RECORD_POINT_CLOUD
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.payloadPositionIndex = PayloadPosition.MOUNT_0
                    param.recordPointCloudOperate = RecordPointCloudOperations.STOP_RECORD
                }
        }
    }

    /**
     * Carries no data and has no converter in this class, so any output for it must come from the
     * code that consumes Action.
     */
    data object Landing : Action()

    /**
     * Poi variants yield a waypoint heading parameter rather than an action; the abstract method
     * lets a caller handle Start and End alike without checking the type.
     */
    sealed class Poi : Action() {
        internal abstract fun toWpmlWaypointHeadingParam(): WaypointHeadingParam

        data class Start(
            val lat: Double,
            val lon: Double,
            val altitudeRelativeToStart: Double,
        ) : Poi() {
            override fun toWpmlWaypointHeadingParam() = WaypointHeadingParam().also {
                it.waypointHeadingMode = WaypointHeadingMode.TOWARD_POI
                // Coordinates are stored in radians, the wayline expects degrees
                it.waypointPoiPoint = WaypointPoiCoordinate(
                    Math.toDegrees(lat),
                    Math.toDegrees(lon),
                    altitudeRelativeToStart
                )
                // Angle is 0 because the heading follows the POI point set above; for example, lat
                // 0.5 radians becomes about 28.65 degrees there, while the altitude is passed on
                // unchanged.
                it.waypointHeadingAngle = 0
            }
        }

        /**
         * A plain class rather than a data object, so two End instances compare by identity; it
         * sets no POI point and returns the heading to follow the wayline.
         */
        class End : Poi() {
            override fun toWpmlWaypointHeadingParam() = WaypointHeadingParam().also {
                it.waypointHeadingMode = WaypointHeadingMode.FOLLOW_WAYLINE
                it.waypointHeadingAngle = 0
            }
        }
    }

    /**
     * heading is in radians and yields two outputs; the heading param built below carries angle 0,
     * so the heading value reaches the output only through toWpmlAction.
     */
    data class SetHeading(val heading: Double) : Action() {
        internal fun toWpmlAction(actionId: Int) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.ROTATE_YAW
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.aircraftHeading =
                        WpmlMathUtil.toPlusMinus180(Math.toDegrees(heading))
                    // Rotation direction is always clockwise, whatever the target heading.
                    param.aircraftPathMode = AircraftPathMode.CLOCKWISE
                }
        }

        internal fun toWpmlWaypointHeadingParam() = WaypointHeadingParam().also {
            it.waypointHeadingMode = WaypointHeadingMode.FIXED
            it.waypointHeadingAngle = 0
        }
    }

    data class Wait(val interval: Double) : Action() {
        internal fun toWpmlAction(actionId: Int) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.HOVER
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.hoverTime = interval
                }
        }
    }

    data class CameraSeriesByTime(val interval: Double) : Action() {
        /**
         * Builds the same single TAKE_PHOTO action as CameraSeriesByDistance and
         * CameraTrigger.SingleShot, using the payload position given by the caller rather than the
         * fixed MOUNT_0 used by the lidar and gimbal actions.
         */
        internal fun toWpmlAction(actionId: Int, payloadPosition: PayloadPosition) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.TAKE_PHOTO
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.payloadPositionIndex = payloadPosition
                    param.useGlobalPayloadLensIndex = false
                }
        }
    }

    data class CameraSeriesByDistance(val interval: Double) : Action() {
        /**
         * Output is the same as for CameraSeriesByTime; both take the payload position from the
         * caller.
         */
        internal fun toWpmlAction(actionId: Int, payloadPosition: PayloadPosition) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.TAKE_PHOTO
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.payloadPositionIndex = payloadPosition
                    param.useGlobalPayloadLensIndex = false
                }
        }
    }

    sealed class CameraTrigger : Action() {
        /**
         * Singleton trigger variants take no data, so only the caller's actionId and payload
         * position vary between calls.
         */
        data object SingleShot : CameraTrigger() {
            internal fun toWpmlAction(actionId: Int, payloadPosition: PayloadPosition) = wpml.Action().also {
                it.actionId = actionId
                it.actionActuatorFunc = ActionActuatorFunc.TAKE_PHOTO
                it.actionActuatorFuncParam =
                    ActionActuatorFuncParam().also { param ->
                        param.payloadPositionIndex = payloadPosition
                        param.useGlobalPayloadLensIndex = false
                    }
            }
        }

        data object StartRecording : CameraTrigger() {
            /**
             * Uses the caller's payload position and sets useGlobalPayloadLensIndex to false, as
             * the photo actions do.
             */
            internal fun toWpmlAction(actionId: Int, payloadPosition: PayloadPosition) = wpml.Action().also {
                it.actionId = actionId
                it.actionActuatorFunc = ActionActuatorFunc.START_RECORD
                it.actionActuatorFuncParam =
                    ActionActuatorFuncParam().also { param ->
                        param.payloadPositionIndex = payloadPosition
                        param.useGlobalPayloadLensIndex = false
                    }
            }
        }

        data object StopRecording : CameraTrigger() {
            /**
             * The parameter block sets only the payload position.
             */
            internal fun toWpmlAction(actionId: Int, payloadPosition: PayloadPosition) = wpml.Action().also {
                it.actionId = actionId
                it.actionActuatorFunc = ActionActuatorFunc.STOP_RECORD
                it.actionActuatorFuncParam =
                    ActionActuatorFuncParam().also { param ->
                        param.payloadPositionIndex = payloadPosition
                    }
            }
        }
    }

    /**
     * direction is mapped to 0 or 1, times is passed on unchanged, and distance is cut to an Int.
     */
    data class LidarCalibration(
        val direction: Direction,
        val distance: Double,
        val times: Int,
    ) : Action() {
        enum class Direction {
            Forward,
            Backward
        }

        internal fun toWpmlAction(actionId: Int) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.AIRCRAFT_CALIBRATION
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.calibrationTimes = times
                    param.calibrationHeading = when (direction) {
                        Direction.Forward -> 0
                        Direction.Backward -> 1
                    }
                    // toInt truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
                    param.calibrationDistance = distance.toInt()
                }
        }
    }

    /**
     * Each non-null field maps to its own converter below. Calling a converter whose field is null
     * makes checkNotNull throw IllegalStateException, so the caller must pick converters by which
     * fields are set.
     */
    data class CameraControl(
        val yaw: Double?,
        val roll: Double?,
        val pitch: Double?,
        val zoom: Int?,
    ) : Action() {
        internal fun yawToWpmlAction(actionId: Int) = wpml.Action().also {
            it.actionId = actionId
            // Each gimbal converter enables exactly one axis and sets the other two angles to 0
            // with enable false; the rotate time is also disabled, and the mode is an absolute
            // angle.
            it.actionActuatorFunc = ActionActuatorFunc.GIMBAL_ROTATE
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.payloadPositionIndex = PayloadPosition.MOUNT_0
                    param.gimbalRollRotateAngle = 0.0
                    param.gimbalRollRotateEnable = false
                    param.gimbalYawRotateAngle =
                        WpmlMathUtil.toPlusMinus180(Math.toDegrees(checkNotNull(yaw)))
                    param.gimbalYawRotateEnable = true
                    param.gimbalPitchRotateAngle = 0.0
                    param.gimbalPitchRotateEnable = false
                    param.gimbalRotateTime = 0.0
                    param.gimbalRotateTimeEnable = false
                    param.gimbalRotateMode = GimbalRotateMode.ABSOLUTE_ANGLE
                }
        }

        internal fun rollToWpmlAction(actionId: Int) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.GIMBAL_ROTATE
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.payloadPositionIndex = PayloadPosition.MOUNT_0
                    param.gimbalRollRotateAngle = WpmlMathUtil
                        .toPlusMinus180(Math.toDegrees(checkNotNull(roll)))
                    param.gimbalRollRotateEnable = true
                    param.gimbalYawRotateAngle = 0.0
                    param.gimbalYawRotateEnable = false
                    param.gimbalPitchRotateAngle = 0.0
                    param.gimbalPitchRotateEnable = false
                    param.gimbalRotateTime = 0.0
                    param.gimbalRotateTimeEnable = false
                    param.gimbalRotateMode = GimbalRotateMode.ABSOLUTE_ANGLE
                }
        }

        internal fun tiltToWpmlAction(actionId: Int) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.GIMBAL_ROTATE
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.payloadPositionIndex = PayloadPosition.MOUNT_0
                    param.gimbalRollRotateAngle = 0.0
                    param.gimbalRollRotateEnable = false
                    param.gimbalYawRotateAngle = 0.0
                    param.gimbalYawRotateEnable = false
                    // The wayline uses the pitch with inverted sign
                    param.gimbalPitchRotateAngle = WpmlMathUtil.toPlusMinus180(
                        Math.toDegrees(checkNotNull(pitch) * -1),
                    )
                    param.gimbalPitchRotateEnable = true
                    param.gimbalRotateTime = 0.0
                    param.gimbalRotateTimeEnable = false
                    param.gimbalRotateMode = GimbalRotateMode.ABSOLUTE_ANGLE
                }
        }

        internal fun zoomToWpmlAction(actionId: Int) = wpml.Action().also {
            it.actionId = actionId
            it.actionActuatorFunc = ActionActuatorFunc.ZOOM
            it.actionActuatorFuncParam =
                ActionActuatorFuncParam().also { param ->
                    param.payloadPositionIndex = PayloadPosition.MOUNT_0
                    // zoom is an Int passed straight to focalLength, with no conversion, unlike
                    // the angle fields.
                    param.focalLength = checkNotNull(zoom)
                }
        }
    }
}
