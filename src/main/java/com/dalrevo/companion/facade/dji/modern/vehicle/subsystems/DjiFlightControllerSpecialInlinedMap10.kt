package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerSpecialInlinedMap10(
    private val flow: Flow<Int?>
) : Flow<Float?> {
    /**
     * Each upstream Int? goes to DjiFlightControllerSpecialInlinedMap10Collector, which emits
     * Float? values downstream.
     */
    override suspend fun collect(collector: FlowCollector<Float?>) {
        flow.collect(
            DjiFlightControllerSpecialInlinedMap10Collector(
                collector = collector,
            )
        )
    }
}
