/*
 * Narrows a stream of experimental feature settings to its AllowLowFreqObstacleTelemetry entry.
 * DjiHorizontalSensors combines that entry with distance readings to decide whether to delay them.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.settings.ExperimentalFeature
import com.dalrevo.facade.settings.ExperimentalFeatures

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DjiHorizontalSensorsTelemetryFlow(
    val source: Flow<ExperimentalFeatures?>,
) : Flow<ExperimentalFeature.AllowLowFreqObstacleTelemetry?> {
    override suspend fun collect(collector: FlowCollector<ExperimentalFeature.AllowLowFreqObstacleTelemetry?>) {
        // Each collect starts a new collection of source, so every subscriber reads the settings
        // independently.
        source.collect(DjiHorizontalSensorsTelemetryCollector(collector))
    }
}
