/*
 * Filters emitted values down to sensor-data message bodies and forwards them unchanged to the
 * wrapped collector.
 */
package com.dalrevo.facade.vehicle.skyhub

import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubMessageBody
import kotlinx.coroutines.flow.FlowCollector

class SkyhubSensorDataCollector<T>(
    private val collector: FlowCollector<Any>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Other values are dropped without error.
        if (value is SkyhubMessageBody.DataMessageBody.SensorData) {
            collector.emit(value)
        }
    }
}
