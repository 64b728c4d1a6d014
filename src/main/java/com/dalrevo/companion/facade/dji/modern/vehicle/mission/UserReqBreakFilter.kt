/*
 * Passes DJI errors on to the wrapped collector unless their code is
 * INTERRUPT_REASON_AVOID_USER_REQ_BREAK. It has the same shape as UserBreakFilter but checks a
 * different code.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import com.dalrevo.facades.dji.msdk5.ErrorCodes

import dji.v5.common.error.IDJIError

import kotlinx.coroutines.flow.FlowCollector

internal class UserReqBreakFilter(
    private val collector: FlowCollector<IDJIError>,
) : FlowCollector<IDJIError> {

    override suspend fun emit(value: IDJIError) {
        // Skip user-requested break interruptions
        if (value.errorCode() != ErrorCodes.INTERRUPT_REASON_AVOID_USER_REQ_BREAK) {
            collector.emit(value)
        }
    }
}
