/*
 * Logs each ActionExecution it collects at debug level through DjiMissionExecutor's logger, and
 * forwards nothing downstream.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facades.dji.msdk5.ActionExecution

import kotlinx.coroutines.flow.FlowCollector

private object ActionExecutionLogger : FlowCollector<ActionExecution> {

    override suspend fun emit(value: ActionExecution) {
        DjiMissionExecutor.log.debug("Received actionEvent: {}", value)
    }
}
