/*
 * Exposes integer config values as return-home altitude ranges, creating a fresh range collector
 * around the caller's collector on every collect.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.IntValueConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiFlightControllerRthAltitudeRangeFlow(private val upstream: Flow<IntValueConfig?>) : Flow<IntRange?> {
    override suspend fun collect(collector: FlowCollector<IntRange?>) {
        upstream.collect(DjiFlightControllerRthAltitudeRangeFlowCollector(collector))
    }
}
