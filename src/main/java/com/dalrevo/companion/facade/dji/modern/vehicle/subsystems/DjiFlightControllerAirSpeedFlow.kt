/*
 * Wraps an integer flow as a Double flow; each collect call sends the source values through the
 * air-speed collector, which rescales them.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerAirSpeedFlow(
    private val flow: Flow<Int?>
) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        flow.collect(
            DjiFlightControllerAirSpeedFlowCollector(
                collector = collector,
            )
        )
    }
}
