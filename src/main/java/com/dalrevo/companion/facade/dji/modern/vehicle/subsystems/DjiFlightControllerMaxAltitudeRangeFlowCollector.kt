/*
 * Turns each integer config into an inclusive min-to-max range, forwarding null input as null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.IntValueConfig
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerMaxAltitudeRangeFlowCollector(private val downstream: FlowCollector<IntRange?>) : FlowCollector<IntValueConfig?> {
    override suspend fun emit(value: IntValueConfig?) {
        var range: IntRange? = null
        if (value != null) {
            // When min exceeds max, such as 5 and 3, this yields an empty range rather than
            // failing.
            range = IntRange(value.min, value.max)
        }
        downstream.emit(range)
    }
}
