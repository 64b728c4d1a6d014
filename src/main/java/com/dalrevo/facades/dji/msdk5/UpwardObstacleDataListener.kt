/*
 * Forwards the upward obstacle distance of each non-null obstacle update into the producer channel
 * of listenUpwardSensorData's callbackFlow.
 */
package com.dalrevo.facades.dji.msdk5

import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener
import kotlinx.coroutines.channels.ProducerScope

class UpwardObstacleDataListener(
    private val scope: ProducerScope<Int>
) : ObstacleDataListener {

    override fun onUpdate(data: ObstacleData?) {
        if (data == null) {
            return
        }
        // trySend does not suspend, so a full or closed channel drops this reading and logs it.
        val result = scope.trySend(data.upwardObstacleDistance)
        if (result.isFailure) {
            log.error("Cannot send data to channel")
        }
    }
}
