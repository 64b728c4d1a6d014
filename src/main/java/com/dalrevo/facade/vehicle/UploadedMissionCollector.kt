/*
 * Lets a mission collector receive upload states: each state is passed on as its mission when it
 * is Uploaded, and as null otherwise.
 */
package com.dalrevo.facade.vehicle

import com.dalrevo.facade.vehicle.route.AircraftMission
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.MissionUploadingState.Uploaded

import kotlinx.coroutines.flow.FlowCollector

internal class UploadedMissionCollector(private val collector: FlowCollector<AircraftMission?>) : FlowCollector<MissionUploadingState> {

    override suspend fun emit(value: MissionUploadingState) = collector.emit(if (value is Uploaded) value.mission else null)
}
