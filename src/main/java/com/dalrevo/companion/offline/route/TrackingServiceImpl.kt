/*
 * TrackingServiceImpl builds the track flow by collecting the resolver's progress through
 * TrackUpdateCollector, which calls updateTrack for each progress and emits the result. The state
 * is shared eagerly in a private scope from construction until close cancels it, and it starts at
 * null. updateTrack is synchronized because it reads and replaces the last track held in current.
 */
package com.dalrevo.companion.offline.route

import com.dalrevo.companion.route.Track
import com.dalrevo.companion.utils.log.logErrors
import com.dalrevo.companion.widgets.map.TrackingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * Keeps the track of the active route from its progress: the waypoints the aircraft has headed
 * to, in order. A new mission starts a new track.
 */
class TrackingServiceImpl(resolver: ActiveRouteProgressResolver) : TrackingService, AutoCloseable {

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    private var current: Track? = null

    override val track: StateFlow<Track?> =
        flow { resolver.progress.collect(TrackUpdateCollector(this, this@TrackingServiceImpl)) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    @Synchronized
    fun updateTrack(progress: ActiveRouteProgressResolver.ActiveRouteProgress): Track {
        val previous = current?.takeIf { it.missionId == progress.missionId }
        val waypoints = previous?.waypointIndexes.orEmpty()
        // Example: if current is mission 7 with [0, 2], then progress (7, 2) keeps [0, 2],
        // progress (7, 3) gives [0, 2, 3], and progress (8, 0) starts a new track [0].
        val updated = Track(
            progress.missionId,
            if (waypoints.lastOrNull() == progress.currentWaypointIndex) waypoints else waypoints + progress.currentWaypointIndex
        )
        current = updated
        return updated
    }

    override fun close() {
        coroutineScope.cancel()
    }
}
