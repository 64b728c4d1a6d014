/*
 * Passes each active-route progress value to TrackingServiceImpl.updateTrack and emits the
 * resulting track downstream. A null progress or a failed update emits null instead, so the track
 * flow keeps running.
 */
package com.dalrevo.companion.offline.route

import com.dalrevo.companion.route.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class TrackUpdateCollector<T>(
    private val collector: FlowCollector<Track?>,
    private val service: TrackingServiceImpl
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val progress = value as ActiveRouteProgressResolver.ActiveRouteProgress?
        val result = try {
            progress?.let {
                service.updateTrack(it)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the collecting coroutine is not swallowed and logged as
            // an update error.
            throw e
        } catch (t: Throwable) {
            Timber.w("Error while updating actual progress. Ignoring it.")
            Timber.v(t, "Stacktrace:")
            null
        }

        collector.emit(result)
    }
}
