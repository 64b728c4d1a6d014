package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

/**
 * Sum of the origin altitude and the altitude of the reported location,
 * or null when either of them is missing.
 * */
internal fun altitudeAmsl(
    altitudeRelative: LocationCoordinate3D?,
    altitudeOrigin: Double?
): Float? = altitudeOrigin
    ?.let { origin ->
        altitudeRelative?.let { origin + it.altitude }
    }
    ?.toFloat()
