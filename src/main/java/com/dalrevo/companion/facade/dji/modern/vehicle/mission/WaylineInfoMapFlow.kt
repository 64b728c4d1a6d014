/*
 * Turns mission execution events into optional wayline info. Received info passes on as is, and an
 * interruption becomes null, so downstream consumers see no current waypoint while the mission is
 * interrupted.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facades.dji.msdk5.MissionExecutionEvent

import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class WaylineInfoMapFlow(private val source: Flow<MissionExecutionEvent>) :
    Flow<WaylineExecutingInfo?> by source.map({
        when (it) {
            is MissionExecutionEvent.WaylineInfoReceived -> it.info
            is MissionExecutionEvent.MissionInterrupted -> null
        }
    })
