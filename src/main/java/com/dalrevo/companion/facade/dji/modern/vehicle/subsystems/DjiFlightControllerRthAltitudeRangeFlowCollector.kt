/*
 * Emits each integer config as an inclusive range from its min to its max.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.IntValueConfig
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRthAltitudeRangeFlowCollector(private val downstream: FlowCollector<IntRange?>) : FlowCollector<IntValueConfig?> {
    override suspend fun emit(value: IntValueConfig?) {
        var range: IntRange? = null
        if (value != null) {
            // Null input leaves the range null; a min of 20 and a max of 500 gives 20..500, and a
            // reversed pair gives an empty range.
            range = IntRange(value.min, value.max)
        }
        downstream.emit(range)
    }
}
