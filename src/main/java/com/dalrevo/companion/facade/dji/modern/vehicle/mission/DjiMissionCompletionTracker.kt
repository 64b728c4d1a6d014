package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facade.vehicle.route.tracking.MissionCompletionTracker

internal class DjiMissionCompletionTracker : MissionCompletionTracker {
    /**
     * Starts as not completed, and the private setter means only this class can change it.
     */
    override var isMissionCompleted: Boolean = false
        private set
}
