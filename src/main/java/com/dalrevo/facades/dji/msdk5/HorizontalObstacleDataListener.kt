/*
 * Converts the horizontal obstacle distances of each non-null obstacle update to an IntArray and
 * pushes it into the producer channel of listenHorizontalSensorData.
 */
package com.dalrevo.facades.dji.msdk5

import dji.v5.manager.aircraft.perception.data.ObstacleData
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener
import kotlinx.coroutines.channels.ProducerScope

class HorizontalObstacleDataListener(
    private val scope: ProducerScope<IntArray>
) : ObstacleDataListener {

    override fun onUpdate(data: ObstacleData?) {
        if (data == null) {
            return
        }
        // When the channel is full or closed, trySend fails, so this update is lost with only a
        // log entry.
        val result = scope.trySend(data.horizontalObstacleDistance.toIntArray())
        if (result.isFailure) {
            log.error("Cannot send data to channel")
        }
    }
}
