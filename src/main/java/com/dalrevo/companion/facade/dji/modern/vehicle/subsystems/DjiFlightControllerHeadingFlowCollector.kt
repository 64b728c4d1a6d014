/*
 * Emits each attitude's yaw as Float radians after mapping it through toPlusMinus180; a null
 * attitude is emitted as null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.vehicle.utils.toPlusMinus180
import dji.sdk.keyvalue.value.common.Attitude
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerHeadingFlowCollector(
    private val collector: FlowCollector<Float?>
) : FlowCollector<Attitude?> {
    override suspend fun emit(value: Attitude?) {
        collector.emit(
            value?.let {
                // Math.toRadians takes and returns a Double, so the result is narrowed with
                // toFloat.
                Math.toRadians(it.yaw.toPlusMinus180()).toFloat()
            }
        )
    }
}
