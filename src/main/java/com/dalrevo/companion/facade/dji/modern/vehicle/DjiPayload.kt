/*
 * Describes a DJI payload by its WPML enum values, mount position and optional custom sensor data.
 * Two factories convert from other types. The SDK's MissionAction.DjiPayloadInfo always yields a
 * payload. The route Payload yields one only when it has a WPML enum value.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facade.vehicle.route.Payload

import ucs.vsm.sdk.commands.MissionAction
import ucs.vsm.sdk.commands.MountPosition

import wpml.builder.CustomPayloadInfo
import wpml.builder.Position

class DjiPayload(
    val enumType: Int,
    val subEnumType: Int? = null,
    val position: Position = Position.MountPoint0,
    val custom: CustomPayloadInfo? = null
) : Payload {

    companion object {

        /**
         * The mount position maps one to one. Custom info is attached only when the SDK info
         * carries every custom field.
         */
        fun of(info: MissionAction.DjiPayloadInfo): DjiPayload =
            DjiPayload(
                enumType = info.wpmlEnumValue,
                subEnumType = info.wpmlSubEnumValue,
                position = when (info.mountPosition) {
                    MountPosition.Mount0 -> Position.MountPoint0
                    MountPosition.Mount1 -> Position.MountPoint1
                    MountPosition.Mount2 -> Position.MountPoint2
                },
                custom = info.toCustomPayloadInfo()
            )

        /**
         * Returns null when the route payload has no WPML enum value. The position is not set
         * here, so it stays MountPoint0.
         */
        fun of(payload: com.dalrevo.facade.route.Payload): DjiPayload? =
            payload.wpmlEnumValue?.let {
                DjiPayload(
                    enumType = it,
                    subEnumType = payload.wpmlSubEnumValue,
                    custom = payload.custom?.run {
                        // Inside run, the names refer to the custom info's properties; widths and
                        // heights are copied into the shorter sensorW/sensorH/imageW/imageH
                        // parameters.
                        CustomPayloadInfo(
                            name = name,
                            focalLength = focalLength,
                            sensorW = sensorWidth,
                            sensorH = sensorHeight,
                            imageW = imageWidth,
                            imageH = imageHeight,
                            minShootInterval = minShootInterval
                        )
                    }
                )
            }

        // Returns null unless every custom payload parameter is present
        private fun MissionAction.DjiPayloadInfo.toCustomPayloadInfo(): CustomPayloadInfo? {
            // Each check returns at the first missing field; for example, all fields set except
            // minShootInterval yields null, never a partial CustomPayloadInfo.
            val payloadName = payloadName ?: return null
            val focalLength = focalLength ?: return null
            val sensorWidth = sensorWidth ?: return null
            val sensorHeight = sensorHeight ?: return null
            val imageWidth = imageWidth ?: return null
            val imageHeight = imageHeight ?: return null
            val minShootInterval = minShootInterval ?: return null
            return CustomPayloadInfo(
                name = payloadName,
                focalLength = focalLength,
                sensorW = sensorWidth,
                sensorH = sensorHeight,
                imageW = imageWidth,
                imageH = imageHeight,
                minShootInterval = minShootInterval
            )
        }
    }
}
