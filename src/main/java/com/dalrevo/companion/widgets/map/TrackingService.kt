package com.dalrevo.companion.widgets.map

import com.dalrevo.companion.route.Track
import kotlinx.coroutines.flow.StateFlow

/** The track of the route the aircraft flies, for the map; null while it flies none. */
interface TrackingService {
    val track: StateFlow<Track?>
}
