/*
 * Turns a Velocity3D flow into a Float flow; each collect call wraps the downstream collector so
 * that every velocity is converted as it arrives.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.Velocity3D
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerGroundSpeedFlow(
    private val flow: Flow<Velocity3D?>
) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        flow.collect(
            DjiFlightControllerGroundSpeedFlowCollector(
                collector = collector,
            )
        )
    }
}
