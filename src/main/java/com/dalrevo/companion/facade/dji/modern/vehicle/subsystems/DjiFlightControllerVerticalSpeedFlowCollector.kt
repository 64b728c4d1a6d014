/*
 * Emits the z component of each Velocity3D with its sign flipped, as a Float, and passes null
 * through unchanged.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.Velocity3D
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerVerticalSpeedFlowCollector(
    private val collector: FlowCollector<Float?>
) : FlowCollector<Velocity3D?> {
    override suspend fun emit(value: Velocity3D?) {
        // Example: a z of 2.5 emits -2.5, and a z of -1.0 emits 1.0.
        collector.emit(
            // vertical speed: inverted Z component of the velocity
            value?.let {
                -it.z.toFloat()
            }
        )
    }
}
