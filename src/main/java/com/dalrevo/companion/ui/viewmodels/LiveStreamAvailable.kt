/*
 * Turns a stream of live stream statuses into one availability flag per status.
 */
package com.dalrevo.companion.ui.viewmodels

import com.dalrevo.facade.stream.LiveStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Flow<LiveStream.Status>.isAvailable: Flow<Boolean> get() {
    // Live, reconnecting and connecting count as available; offline and error do not.
    return map { status ->
        when (status) {
            is LiveStream.Status.Live,
            is LiveStream.Status.Reconnecting,
            LiveStream.Status.Connecting -> true
            LiveStream.Status.Offline,
            is LiveStream.Status.Error -> false
        }
    }
}
