/*
 * Forwards only the takeoff-point altitude correction, which may be null, from each upload-panel
 * UI state to the wrapped collector.
 */
package com.dalrevo.companion.offline.route

import kotlinx.coroutines.flow.FlowCollector

internal class UploadPanelViewModelAltitudeCollector<T>(
    private val collector: FlowCollector<Double?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val state = value as UploadPanelViewModel.UploadRouteUiState
        val result = state.takeoffPointAltitudeCorrection
        collector.emit(result)
    }
}
