/*
 * Converts a DJI diagnostic device status into the facade's DeviceState according to its warning
 * level. The status description is passed along for every level except UNKNOWN.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.adapters

import com.dalrevo.facade.vehicle.DeviceState

import dji.v5.manager.diagnostic.DJIDeviceStatus
import dji.v5.manager.diagnostic.WarningLevel

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object DjiDeviceStatusAdapter {

    private val log: Logger = LoggerFactory.getLogger(DjiDeviceStatusAdapter::class.java)

    fun getDeviceState(deviceStatus: DJIDeviceStatus): DeviceState {
        val description = deviceStatus.description()
        return when (deviceStatus.warningLevel()) {
            // These three branches need a non-null description, because a null description makes
            // the !! throw NullPointerException.
            WarningLevel.NORMAL, WarningLevel.NOTICE -> DeviceState.Success(description!!)
            WarningLevel.CAUTION, WarningLevel.WARNING -> DeviceState.Warning(description!!)
            WarningLevel.SERIOUS_WARNING -> DeviceState.Error(description!!)
            WarningLevel.UNKNOWN -> DeviceState.Unknown
            // A null warning level is logged at debug and then rejected with IllegalStateException
            // instead of being mapped.
            null -> {
                log.debug("Device status is null with description: {}", description)
                throw IllegalStateException("Device status is null with description: $description.")
            }
        }
    }
}
