/*
 * Forwards each FlightMode downstream as its toString text, or as null when the mode is null; no
 * other mapping is applied.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.flightcontroller.FlightMode
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerNativeFlightModeFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<FlightMode?> {
    override suspend fun emit(value: FlightMode?) {
        collector.emit(
            value?.toString()
        )
    }
}
