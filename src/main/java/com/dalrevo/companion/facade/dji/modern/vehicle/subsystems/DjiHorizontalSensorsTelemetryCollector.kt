/*
 * Picks the low-frequency obstacle telemetry feature out of each ExperimentalFeatures value and
 * forwards it downstream.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.settings.ExperimentalFeature
import com.dalrevo.facade.settings.ExperimentalFeatures

import kotlinx.coroutines.flow.FlowCollector

class DjiHorizontalSensorsTelemetryCollector(
    val collector: FlowCollector<ExperimentalFeature.AllowLowFreqObstacleTelemetry?>,
) : FlowCollector<ExperimentalFeatures?> {
    override suspend fun emit(value: ExperimentalFeatures?) {
        // A null settings value, or a set without this feature, yields null. If several matching
        // entries exist, only the first in iteration order is used.
        val allowLowFreqObstacleTelemetry = value
            ?.set
            ?.filterIsInstance<ExperimentalFeature.AllowLowFreqObstacleTelemetry>()
            ?.firstOrNull()
        collector.emit(allowLowFreqObstacleTelemetry)
    }
}
