/*
 * Turns each integer into a duration counted in tenths of a second before passing it on.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerDurationFlowCollector(
    private val collector: FlowCollector<Duration?>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // For example, 5 becomes 500 milliseconds, which is half a second; null stays null.
        collector.emit(value?.let { (it * 100).toDuration(DurationUnit.MILLISECONDS) })
    }
}
