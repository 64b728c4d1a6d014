/*
 * Forwards each Route's built path downstream as a list of Mapbox Points.
 */
package com.dalrevo.companion.widgets.map

import com.dalrevo.companion.route.Route
import com.dalrevo.facade.buildPath
import com.mapbox.geojson.Point
import kotlinx.coroutines.flow.FlowCollector

class MapViewModelRouteCollector(
    private val downstream: FlowCollector<List<Point>?>
) : FlowCollector<Route?> {

    override suspend fun emit(value: Route?) {
        // Emits null when the route, its built path or that path's locations are null.
        val points = value?.let {
            it.buildPath()?.locations?.map { location -> location.toPoint() }
        }
        downstream.emit(points)
    }
}
