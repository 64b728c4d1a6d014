/*
 * Maps each integer config to an inclusive range from min to max and emits it.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.IntValueConfig
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerMaxDistanceRangeFlowCollector(private val downstream: FlowCollector<IntRange?>) : FlowCollector<IntValueConfig?> {
    override suspend fun emit(value: IntValueConfig?) {
        var range: IntRange? = null
        if (value != null) {
            // A null config skips this and emits null; a min of 10 with a max of 5 gives an empty
            // range.
            range = IntRange(value.min, value.max)
        }
        downstream.emit(range)
    }
}
