/*
 * Extracts the horizontal warning distance from each perception update and emits it downstream
 * unchanged, one value per update received.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.manager.aircraft.perception.data.PerceptionInfo

import kotlinx.coroutines.flow.FlowCollector

internal class HorizontalWarningDistanceCollector(
    private val downstream: FlowCollector<Double>
) : FlowCollector<PerceptionInfo> {
    override suspend fun emit(value: PerceptionInfo) {
        downstream.emit(value.horizontalObstacleAvoidanceWarningDistance)
    }
}
