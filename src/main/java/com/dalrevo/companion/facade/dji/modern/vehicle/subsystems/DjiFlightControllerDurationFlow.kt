/*
 * Exposes a flow of nullable integers as a flow of nullable durations. Each collect call
 * subscribes to the source through a fresh converting collector.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlin.time.Duration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerDurationFlow(
    private val source: Flow<Int?>,
) : Flow<Duration?> {
    override suspend fun collect(collector: FlowCollector<Duration?>) {
        source.collect(DjiFlightControllerDurationFlowCollector(collector))
    }
}
