/*
 * Forwards only the body of each incoming SkyhubToVsmMessage to the wrapped collector.
 */
package com.dalrevo.facade.vehicle.skyhub

import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubMessageBody
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubToVsmMessage
import kotlinx.coroutines.flow.FlowCollector

class SkyhubMessageBodyCollector<T>(
    private val collector: FlowCollector<SkyhubMessageBody>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a SkyhubToVsmMessage makes this cast throw ClassCastException.
        collector.emit((value as SkyhubToVsmMessage).body)
    }
}
