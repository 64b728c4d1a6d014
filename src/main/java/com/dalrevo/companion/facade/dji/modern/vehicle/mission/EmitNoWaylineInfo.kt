/*
 * Emits null into a wayline-info collector, marking that no current wayline information exists.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<WaylineExecutingInfo?>.emitNoInfo() {
    emit(null)
}
