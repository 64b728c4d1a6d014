/*
 * Holds a completion flag that starts false and can only be written here; isCompleted builds a
 * one-value flow of the flag, read at each getter call.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.vehicle.route.tracking.MissionCompletionTracker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal class DjiMissionCompletionTracker : MissionCompletionTracker {
    override var isMissionCompleted: Boolean = false
        private set

    override val isCompleted: Flow<Boolean>
        get() = flowOf(isMissionCompleted)
}
