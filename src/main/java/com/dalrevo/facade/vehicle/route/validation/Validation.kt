package com.dalrevo.facade.vehicle.route.validation

import com.dalrevo.facade.Phrase
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.vehicle.Capability
import com.dalrevo.facade.vehicle.route.AircraftMission

/**
 * A reason a route may not be uploaded; [message] tells it to the operator.
 */
enum class ValidationErrorType(private val phrase: Phrase) {
    RouteDistanceLimitExceeded(Phrase.RouteDistanceLimitExceeded),
    RouteHeightLimitExceeded(Phrase.RouteHeightLimitExceeded);

    val message: String
        get() = phrase.localized
}

/**
 * A check of a route against a limit of the vehicle.
 */
fun interface Validator {

    /**
     * The error found in [mission], or null when it passes.
     */
    fun validate(mission: AircraftMission, capabilities: Set<Capability>): ValidationErrorType?

    companion object {
        /**
         * No waypoint farther from [origin] than [maxDistance] metres (horizontally).
         */
        fun createRouteDistance(maxDistance: Int, origin: Location) = Validator { mission, _ ->
            ValidationErrorType.RouteDistanceLimitExceeded.takeIf {
                mission.path.locations.any { it.getHorizontalDistance(origin) > maxDistance }
            }
        }

        /**
         * No waypoint higher than [maxHeight] metres over the altitude of [origin].
         */
        fun createRouteHeight(maxHeight: Int, origin: Location) = Validator { mission, _ ->
            ValidationErrorType.RouteHeightLimitExceeded.takeIf {
                mission.path.locations.any { it.alt.meters - origin.alt.meters > maxHeight }
            }
        }
    }
}
