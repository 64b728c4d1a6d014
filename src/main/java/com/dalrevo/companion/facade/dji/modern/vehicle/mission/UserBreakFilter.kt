/*
 * Passes each DJI error on to the wrapped collector unless its code equals USER_BREAK; those
 * errors are dropped with no event or log.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facades.dji.msdk5.ErrorCodes

import dji.v5.common.error.IDJIError

import kotlinx.coroutines.flow.FlowCollector

internal class UserBreakFilter(
    private val collector: FlowCollector<IDJIError>,
) : FlowCollector<IDJIError> {

    override suspend fun emit(value: IDJIError) {
        // Ignore user break errors
        if (value.errorCode() != ErrorCodes.USER_BREAK) {
            collector.emit(value)
        }
    }
}
