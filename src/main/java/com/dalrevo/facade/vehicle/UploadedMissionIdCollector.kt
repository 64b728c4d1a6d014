/*
 * Passes each upload state to an Int? collector as the mission id when it is Uploaded, or as null
 * for every other state.
 */
package com.dalrevo.facade.vehicle

import com.dalrevo.facade.vehicle.route.MissionUploadingState
import com.dalrevo.facade.vehicle.route.MissionUploadingState.Uploaded

import kotlinx.coroutines.flow.FlowCollector

internal class UploadedMissionIdCollector(private val collector: FlowCollector<Int?>): FlowCollector<MissionUploadingState> {

    override suspend fun emit(value: MissionUploadingState) = collector.emit(if (value is Uploaded) value.missionId else null)
}
