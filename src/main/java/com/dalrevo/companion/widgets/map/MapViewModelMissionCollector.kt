/*
 * Forwards each mission's path locations downstream as a list of Mapbox Points.
 */
package com.dalrevo.companion.widgets.map

import com.mapbox.geojson.Point
import com.dalrevo.facade.vehicle.route.AircraftMission
import kotlinx.coroutines.flow.FlowCollector

class MapViewModelMissionCollector(
    private val downstream: FlowCollector<List<Point>?>
) : FlowCollector<AircraftMission?> {

    override suspend fun emit(value: AircraftMission?) {
        // A null mission, path or location list emits null, not an empty list.
        val points = value?.path?.locations?.map { it.toPoint() }
        downstream.emit(points)
    }
}
