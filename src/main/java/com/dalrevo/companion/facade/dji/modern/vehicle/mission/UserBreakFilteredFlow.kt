/*
 * Exposes an IDJIError flow with USER_BREAK errors hidden, running the upstream through
 * UserBreakFilter each time it is collected.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.mission

import dji.v5.common.error.IDJIError

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class UserBreakFilteredFlow(
    private val upstream: Flow<IDJIError>,
) : Flow<IDJIError> {
    override suspend fun collect(collector: FlowCollector<IDJIError>) {
        upstream.collect(UserBreakFilter(collector))
    }
}
