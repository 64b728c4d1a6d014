package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.vsm.telemetry.known.GpsFixType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/**
 * Any known altitude origin is reported as a 3D fix.
 * */
class GpsFixTypeFlow(private val upstream: Flow<Double?>) : Flow<GpsFixType?> {
  /**
   * Any non-null origin becomes Type3D, whatever its value; a null origin stays null.
   */
  override suspend fun collect(collector: FlowCollector<GpsFixType?>) = upstream
    .map { it?.let { GpsFixType.FIX_3D } }
    .collect { collector.emit(it) }
}
