package com.dalrevo.facade.vehicle.utils

import com.dalrevo.vsm.telemetry.known.LatLon
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * A candidate altitude-origin location ([location] in radians, null when unknown) and whether
 * the motors were on when it was taken (null when unknown).
 */
class OriginLocation(val location: ucs.vsm.sdk.spatial.Location?, val motorsOn: Boolean?)

/**
 * The altitude origin: the given location whenever there is one; while the motors are on and
 * none is given, the last location seen before, so the origin never moves in flight.
 */
fun originLocationResolver(candidates: Flow<OriginLocation>): Flow<LatLon> = flow {
    var last: LatLon? = null
    candidates.collect { candidate ->
        val location = candidate.location?.let { LatLon(it.lat, it.lon) }
        when {
            location != null -> last = location
            candidate.motorsOn != true -> last = null
        }
        last?.let { emit(it) }
    }
}.distinctUntilChanged()

/**
 * Course in degrees (0..360, clockwise from north) of a velocity with north [x] and east [y].
 */
fun getCourseFromVelocity(x: Double, y: Double): Double =
    (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0

/**
 * Horizontal speed of a velocity with north [x] and east [y].
 */
fun getSpeedFromVelocity(x: Float, y: Float): Float = hypot(x, y)

/**
 * The same angle in degrees within -180..180.
 */
fun Double.toPlusMinus180(): Double {
    val angle = ((this % 360.0) + 360.0) % 360.0
    return if (angle > 180.0) angle - 360.0 else angle
}
