/*
 * Wraps the manager's stopMission call as a function value taking a mission id and an optional
 * completion callback, both forwarded unchanged.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.interfaces.IWaypointMissionManager

internal class StopMissionFunction(private val manager: IWaypointMissionManager) :
    (String, CommonCallbacks.CompletionCallback?) -> Unit {
    override fun invoke(missionId: String, completion: CommonCallbacks.CompletionCallback?) =
        manager.stopMission(missionId, completion)
}
