/*
 * Finds a waypoint action in a WPML mission and converts it into the facade's MissionAction model.
 * getAction searches the placemarks of the wayline document's first folder. It first matches the
 * given group id against each action group's own id, then retries by treating it as a position
 * among placemarks. The private converter maps the actuator function and its parameters, and
 * missing structure or parameters yield null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.route.MissionAction
import wpml.Action
import wpml.WpmlDocument
import wpml.WpmlFolder
import wpml.WpmlPlacemark
import wpml.builder.WpmlMission
import wpml.mapping.ActionActuatorFunc
import wpml.mapping.RecordPointCloudOperations

fun WpmlMission.getAction(actionGroupId: Int, actionId: Int): MissionAction? {
    // Without a document whose first feature is a folder, there is nothing to search.
    val document = wayline.feature as? WpmlDocument ?: return null
    val mainFolder = document.featureList.firstOrNull() as? WpmlFolder ?: return null

    // 1. Try to find action by actionGroupId and actionId
    mainFolder.featureList.forEach { feature ->
        val placemark = feature as? WpmlPlacemark ?: return@forEach

        placemark.actionGroup?.forEach { actionGroup ->
            if (actionGroup.actionGroupId == actionGroupId) {
                // The return inside forEach leaves getAction on the first id match, even when
                // conversion yields null, so the fallback search is then skipped.
                actionGroup.action?.firstOrNull { it.actionId == actionId }?.let {
                    return it.toMissionAction()
                }
            }
        }
    }

    // 2. Try to find action by placemark index and actionId
    // (only placemarks that have action groups are counted)
    var placemarkIndex = 0
    // Example: placemarks A (no groups), B, C (both with groups); actionGroupId 1 selects C,
    // because A is skipped before the counter increments.
    mainFolder.featureList.forEach { feature ->
        val placemark = feature as? WpmlPlacemark ?: return@forEach
        val actionGroups = placemark.actionGroup ?: return@forEach

        // Every group of the matching placemark is searched, and the first group holding the
        // actionId wins.
        actionGroups.forEach { actionGroup ->
            if (placemarkIndex == actionGroupId) {
                actionGroup.action?.firstOrNull { it.actionId == actionId }?.let {
                    return it.toMissionAction()
                }
            }
        }

        placemarkIndex++
    }

    return null
}

private fun Action.toMissionAction(): MissionAction? {
    // Without a parameter block, even parameterless functions such as TAKE_PHOTO convert to null.
    val actionParams = actionActuatorFuncParam ?: return null

    return when (actionActuatorFunc) {
        ActionActuatorFunc.AIRCRAFT_CALIBRATION -> {
            // Heading 0 maps to Forward and 1 to Backward, any other value gives null; a missing
            // times or distance makes the whole conversion return null.
            when (actionParams.calibrationHeading) {
                0 -> MissionAction.LidarCalibration.Direction.Forward
                1 -> MissionAction.LidarCalibration.Direction.Backward
                else -> null
            }?.let { direction ->
                MissionAction.LidarCalibration(
                    direction = direction,
                    times = actionParams.calibrationTimes ?: return null,
                    distance = actionParams.calibrationDistance?.toDouble() ?: return null
                )
            }
        }

        ActionActuatorFunc.TAKE_PHOTO -> MissionAction.CameraTrigger(
            cameraTriggerState = MissionAction.CameraTrigger.State.SinglePhoto
        )

        ActionActuatorFunc.START_RECORD -> MissionAction.CameraTrigger(
            cameraTriggerState = MissionAction.CameraTrigger.State.On
        )

        ActionActuatorFunc.STOP_RECORD -> MissionAction.CameraTrigger(
            cameraTriggerState = MissionAction.CameraTrigger.State.Off
        )

        ActionActuatorFunc.HOVER -> MissionAction.Wait(
            time = actionParams.hoverTime?.toFloat() ?: return null
        )

        // Pitch is negated on conversion to radians, so -30° becomes a tilt of about +0.524; roll
        // and yaw keep their sign, and absent angles stay null.
        ActionActuatorFunc.GIMBAL_ROTATE -> MissionAction.PayloadControl(
            tilt = actionParams.gimbalPitchRotateAngle?.let { -Math.toRadians(it).toFloat() },
            roll = actionParams.gimbalRollRotateAngle?.let { Math.toRadians(it).toFloat() },
            yaw = actionParams.gimbalYawRotateAngle?.let { Math.toRadians(it).toFloat() },
            zoomLevel = null
        )

        // The focal length is passed through unchanged as zoomLevel.
        ActionActuatorFunc.ZOOM -> MissionAction.PayloadControl(
            tilt = null,
            roll = null,
            yaw = null,
            zoomLevel = actionParams.focalLength?.toFloat()
        )

        // The heading in degrees becomes radians, e.g. 90 gives about 1.571.
        ActionActuatorFunc.ROTATE_YAW -> MissionAction.SetHeading(
            heading = Math.toRadians(
                actionParams.aircraftHeading?.toDouble() ?: return null
            ).toFloat()
        )

        ActionActuatorFunc.FOCUS -> {
            // Not implemented
            null
        }

        ActionActuatorFunc.RECORD_POINT_CLOUD -> {
            // Operations other than start or stop convert to null.
            when (actionParams.recordPointCloudOperate) {
                RecordPointCloudOperations.START_RECORD -> MissionAction.LidarControl.StartRecord
                RecordPointCloudOperations.STOP_RECORD -> MissionAction.LidarControl.StopRecord
                else -> null
            }
        }
    }
}
