/*
 * Wraps the manager's pauseMission call as a function value whose optional completion callback is
 * passed straight through.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.interfaces.IWaypointMissionManager

internal class PauseMissionFunction(private val manager: IWaypointMissionManager) :
    (CommonCallbacks.CompletionCallback?) -> Unit {
    override fun invoke(completion: CommonCallbacks.CompletionCallback?) = manager.pauseMission(completion)
}
