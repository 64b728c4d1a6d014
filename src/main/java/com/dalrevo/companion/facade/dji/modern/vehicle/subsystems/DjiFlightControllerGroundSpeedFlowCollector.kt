/*
 * Reduces each Velocity3D to a Float speed by passing only its x and y components to
 * getSpeedFromVelocity, so z is ignored; a null velocity is emitted as null.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.vehicle.utils.getSpeedFromVelocity
import dji.sdk.keyvalue.value.common.Velocity3D
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerGroundSpeedFlowCollector(
    private val collector: FlowCollector<Float?>
) : FlowCollector<Velocity3D?> {
    override suspend fun emit(value: Velocity3D?) {
        val speed = value?.let { velocity ->
            getSpeedFromVelocity(
                velocity.x.toFloat(),
                velocity.y.toFloat()
            )
        }

        collector.emit(speed)
    }
}
