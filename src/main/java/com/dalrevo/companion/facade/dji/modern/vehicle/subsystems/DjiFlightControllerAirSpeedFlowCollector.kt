/*
 * Forwards each integer reading downstream as a Double divided by ten, and keeps null as null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerAirSpeedFlowCollector(
    private val collector: FlowCollector<Double?>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        collector.emit(
            value?.let {
                // Example: 153 becomes 15.3.
                value.toDouble() / 10.0
            }
        )
    }
}
