/*
 * Turns each incoming set of upload validation warnings into a list sorted by
 * UploadPanelViewModelWarningsComparator, so the order downstream does not depend on the set's
 * iteration order.
 */
package com.dalrevo.companion.offline.route

import kotlinx.coroutines.flow.FlowCollector

internal class UploadPanelViewModelWarningsCollector<T>(
    private val collector: FlowCollector<List<UploadPanelViewModel.UploadValidationWarning>>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val warnings = value as Set<UploadPanelViewModel.UploadValidationWarning>
        val result = warnings.sortedWith(UploadPanelViewModelWarningsComparator())
        collector.emit(result)
    }
}
