package com.dalrevo.companion.route

import com.dalrevo.facade.route.Failsafe
import com.dalrevo.facade.route.MissionAction
import com.dalrevo.facade.route.Payload
import ucs.vsm.sdk.model.VehiclePlatform

/**
 * A route of the route library, planned for [vehiclePlatform]: its actions in flight order
 * (locations in radians, altitudes in metres above mean sea level, or above the take-off point
 * for a terrain-following route ([isTTF]) flown by a Skyhub payload).
 */
data class Route(
    val id: Int,
    val name: String,
    val vehiclePlatform: VehiclePlatform,
    val missionActions: List<MissionAction>,
    val failsafe: Failsafe,
    val initialSpeed: Double,
    val safeAltitude: Double? = null,
    val takeoffAltitude: Double? = null,
    val payload: Payload? = null,
    val estimatedFlightTime: Double = 0.0,
    val estimatedFlightDistance: Double = 0.0,
    val isTTF: Boolean = false
)
