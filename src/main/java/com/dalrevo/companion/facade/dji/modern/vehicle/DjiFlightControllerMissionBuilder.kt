/*
 * Wraps a model as a factory whose every call invokes createAircraftMissionBuilder.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facade.vehicle.route.AircraftMission

internal fun createFlightControllerMissionBuilder(
    model: DjiAircraftModel,
): () -> AircraftMission.Builder =
    model::createAircraftMissionBuilder
