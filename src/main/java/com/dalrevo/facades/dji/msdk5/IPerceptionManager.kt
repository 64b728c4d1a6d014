/*
 * Turns the perception manager's listener callbacks into cold Flows. Each collection registers its
 * own listener inside callbackFlow, which forwards updates through the flow's channel. When
 * collection ends, that same listener is removed. The three obstacle flows each register a
 * separate ObstacleDataListener, and each one reads a single direction from the same obstacle
 * data.
 */
package com.dalrevo.facades.dji.msdk5

import dji.v5.manager.aircraft.perception.data.PerceptionInfo
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener
import dji.v5.manager.interfaces.IPerceptionManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun IPerceptionManager.listenPerceptionInformation(): Flow<PerceptionInfo> = callbackFlow {
    val listener = PerceptionInformationListener { data: PerceptionInfo? ->
        if (data == null) {
            return@PerceptionInformationListener
        }
        // Null updates never reach here; a failing trySend, from a full or closed channel, loses
        // just this update.
        val result = trySend(data)
        if (result.isFailure) {
            log.error("Cannot send perception information to channel")
        }
    }
    addPerceptionInformationListener(listener)
    // The flow stays open until the collector cancels, then unregisters so no stale listener keeps
    // sending.
    awaitClose {
        removePerceptionInformationListener(listener)
    }
}

fun IPerceptionManager.listenHorizontalSensorData(): Flow<IntArray> = callbackFlow {
    val listener = HorizontalObstacleDataListener(this)
    addObstacleDataListener(listener)
    awaitClose {
        removeObstacleDataListener(listener)
    }
}

fun IPerceptionManager.listenUpwardSensorData(): Flow<Int> = callbackFlow {
    val listener = UpwardObstacleDataListener(this)
    addObstacleDataListener(listener)
    awaitClose {
        removeObstacleDataListener(listener)
    }
}

fun IPerceptionManager.listenDownwardSensorData(): Flow<Int> = callbackFlow {
    val listener = DownwardObstacleDataListener(this)
    addObstacleDataListener(listener)
    awaitClose {
        removeObstacleDataListener(listener)
    }
}
