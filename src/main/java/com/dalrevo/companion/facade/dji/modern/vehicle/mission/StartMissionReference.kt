/*
 * Exposes the manager's startMission as a bound function value that takes a String and a
 * completion callback.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.interfaces.IWaypointMissionManager

internal fun IWaypointMissionManager.startMissionReference():
    (String, CommonCallbacks.CompletionCallback) -> Unit
{
    return this::startMission
}
