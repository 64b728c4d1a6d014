/*
 * Exposes an IDJIError flow with user-requested break interruptions removed, running the upstream
 * through UserReqBreakFilter on every collect.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import dji.v5.common.error.IDJIError

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class UserReqBreakFilteredFlow(
    private val upstream: Flow<IDJIError>,
) : Flow<IDJIError> {
    override suspend fun collect(collector: FlowCollector<IDJIError>) {
        upstream.collect(UserReqBreakFilter(collector))
    }
}
