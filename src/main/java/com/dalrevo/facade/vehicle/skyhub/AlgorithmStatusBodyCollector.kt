/*
 * Adapts a collector of message bodies so it can receive whole messages: each emitted value is
 * cast to SkyhubToVsmMessage and only its body is forwarded.
 */
package com.dalrevo.facade.vehicle.skyhub

import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubMessageBody
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubToVsmMessage

import kotlinx.coroutines.flow.FlowCollector

class AlgorithmStatusBodyCollector<in T>(private val collector: FlowCollector<SkyhubMessageBody>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as SkyhubToVsmMessage).body)
    }
}
