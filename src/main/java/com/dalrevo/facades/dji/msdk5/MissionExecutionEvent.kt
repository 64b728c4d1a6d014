/*
 * Sealed set of wayline execution events: an interrupt with an optional error, or an info update.
 */
package com.dalrevo.facades.dji.msdk5

import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo

sealed class MissionExecutionEvent {
    class MissionInterrupted(val error: IDJIError?): MissionExecutionEvent()
    class WaylineInfoReceived(val info: WaylineExecutingInfo): MissionExecutionEvent()
}
