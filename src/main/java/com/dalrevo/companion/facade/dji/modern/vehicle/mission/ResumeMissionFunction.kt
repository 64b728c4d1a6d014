/*
 * Wraps the manager's resumeMission call as a function value whose optional completion callback is
 * passed straight through.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.interfaces.IWaypointMissionManager

internal class ResumeMissionFunction(private val manager: IWaypointMissionManager) :
    (CommonCallbacks.CompletionCallback?) -> Unit {
    override fun invoke(completion: CommonCallbacks.CompletionCallback?) = manager.resumeMission(completion)
}
