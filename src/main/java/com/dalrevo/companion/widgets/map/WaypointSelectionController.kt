package com.dalrevo.companion.widgets.map

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The picking of a waypoint of the opened route on the map: started by the panel that needs the
 * waypoint, and fed by the map's taps on waypoint markers.
 */
class WaypointSelectionController {

    /** [waypointNumber] (from 1) is the waypoint picked so far; null while none is. */
    data class Selection(val waypointNumber: Int?)

    private val mutableSelection = MutableStateFlow<Selection?>(null)

    /** The selection in progress; null while no waypoint is being picked. */
    val selection: StateFlow<Selection?> = mutableSelection.asStateFlow()

    /** Starts picking, with [initialWaypointNumber] (if any) marked as picked. */
    fun start(initialWaypointNumber: Int?) {
        mutableSelection.value = Selection(initialWaypointNumber)
    }

    /** Picks waypoint [waypointNumber]; ignored while no selection is in progress. */
    fun select(waypointNumber: Int) {
        if (mutableSelection.value != null) mutableSelection.value = Selection(waypointNumber)
    }

    /** Drops the picked waypoint; the selection goes on. */
    fun clearSelectedWaypoint() {
        if (mutableSelection.value != null) mutableSelection.value = Selection(null)
    }

    fun stop() {
        mutableSelection.value = null
    }
}
