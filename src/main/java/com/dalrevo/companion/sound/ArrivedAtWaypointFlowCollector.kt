/*
 * Forwards, for each preferences snapshot, whether the arrived-at-waypoint option is enabled to
 * the wrapped collector.
 */
package com.dalrevo.companion.sound

import androidx.datastore.preferences.core.Preferences

import com.dalrevo.companion.datastore.PreferencesConstants

import kotlinx.coroutines.flow.FlowCollector

internal class ArrivedAtWaypointFlowCollector<T : Preferences>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) =
        with(value) {
            collector.emit(
                get(PreferencesConstants.arrivedAtWaypointEnabled) ?: true
            )
        }
}
