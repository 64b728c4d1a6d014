package com.dalrevo.facade.spatial

/**
 * What an altitude is measured from: the WGS84 ellipsoid, the EGM96 geoid (mean sea level), the
 * take-off point (RTSP) or the ground below (AGL).
 */
sealed class ReferenceSystem {
    data object WGS84 : ReferenceSystem()
    data object EGM96 : ReferenceSystem()
    data object RTSP : ReferenceSystem()
    data object AGL : ReferenceSystem()
}
