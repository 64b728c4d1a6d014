/*
 * Forwards each upload-panel UI state as a pair of its start-from option and start waypoint, so
 * downstream receives both together.
 */
package com.dalrevo.companion.offline.route

import kotlinx.coroutines.flow.FlowCollector

internal class UploadPanelViewModelStartCollector<T>(
    private val collector: FlowCollector<Pair<*, *>>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val state = value as UploadPanelViewModel.UploadRouteUiState
        val result = state.startFromOption to state.startWp
        collector.emit(result)
    }
}
