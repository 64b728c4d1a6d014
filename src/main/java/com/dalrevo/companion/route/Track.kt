package com.dalrevo.companion.route

/** The native waypoints (indexes) of mission [missionId] that the aircraft has headed to, in order. */
data class Track(val missionId: Int, val waypointIndexes: List<Int>)
