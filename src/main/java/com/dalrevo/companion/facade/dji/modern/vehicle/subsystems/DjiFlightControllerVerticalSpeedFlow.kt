/*
 * Presents a Velocity3D flow as a Float flow by collecting the source through the vertical-speed
 * collector, so each velocity is converted before it reaches the caller.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.sdk.keyvalue.value.common.Velocity3D
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DjiFlightControllerVerticalSpeedFlow(
    private val flow: Flow<Velocity3D?>
) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        flow.collect(
            DjiFlightControllerVerticalSpeedFlowCollector(
                collector = collector,
            )
        )
    }
}
