/*
 * Turns a perception flow into a flow of horizontal warning distances, and each collect starts a
 * new upstream collection with its own extractor.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.manager.aircraft.perception.data.PerceptionInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HorizontalWarningDistanceFlow(
    private val upstream: Flow<PerceptionInfo>
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(HorizontalWarningDistanceCollector(collector))
    }
}
