/*
 * Divides each integer from the upstream flow by 100 as a Float, so 250 becomes 2.5, and passes
 * nulls through unchanged.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class ScaledFloatFlow(private val upstream: Flow<Int?>) : Flow<Float?> {
  override suspend fun collect(collector: FlowCollector<Float?>) = upstream
    .map { it?.toFloat()?.div(100F) }
    .collect { collector.emit(it) }
}
