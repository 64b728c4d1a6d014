/*
 * Numbers each incoming list of points as WaypointNumber values and forwards them downstream.
 */
package com.dalrevo.companion.widgets.map

import com.mapbox.geojson.Point
import kotlinx.coroutines.flow.FlowCollector

class MapViewModelWaypointsCollector(
    private val downstream: FlowCollector<List<WaypointNumber>?>
) : FlowCollector<List<Point>?> {

    override suspend fun emit(value: List<Point>?) {
        // Numbering starts at one, so points [a, b] become WaypointNumber(1, a) and
        // WaypointNumber(2, b); a null list stays null.
        val waypointsWithNumbers = value?.mapIndexed { index, point ->
            WaypointNumber(index + 1, point)
        }
        downstream.emit(waypointsWithNumbers)
    }
}
