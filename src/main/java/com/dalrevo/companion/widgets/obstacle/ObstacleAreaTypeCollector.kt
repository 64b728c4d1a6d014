package com.dalrevo.companion.widgets.obstacle

import com.dalrevo.companion.widgets.obstacle.ObstacleHorizontalSensorWidgetViewModel.ObstacleAreaData
import com.dalrevo.companion.widgets.obstacle.ObstacleHorizontalSensorWidgetViewModel.ObstacleAreaType

import kotlinx.coroutines.flow.FlowCollector

/**
 * ### ObstacleAreaTypeCollector
 *
 * Collector which maps a list of obstacle areas to the highest priority obstacle area type
 * present in the list (Alert, then Warning, otherwise Safety).
 */
class ObstacleAreaTypeCollector(
    private val collector: FlowCollector<ObstacleAreaType>
) : FlowCollector<List<ObstacleAreaData>> {

    override suspend fun emit(value: List<ObstacleAreaData>) {
        // Branch order sets priority: one Alert outranks any number of Warnings, and an empty list
        // yields Safety.
        val areaType = when {
            value.any { it.obstacleAreaType == ObstacleAreaType.Alert } -> ObstacleAreaType.Alert
            value.any { it.obstacleAreaType == ObstacleAreaType.Warning } -> ObstacleAreaType.Warning
            else -> ObstacleAreaType.Safety
        }

        // Emits once per incoming list, even when the type has not changed.
        collector.emit(areaType)
    }
}
