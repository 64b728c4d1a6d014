/*
 * Renders the route library's two source tabs, marking one as selected by comparing it with the
 * source in the current SelectorState and asking the view model to change source on click. Because
 * uiState.value is read inside the composable, the tabs recompose when the selected source
 * changes.
 */
package com.dalrevo.companion.offline.route

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ProjectRouteLibraryTabsContent(
    private val projectRouteLibraryViewModel: MissionRouteLibraryViewModel,
    private val uiState: State<MissionRouteLibraryViewModel.SelectorState>,
) {

    // Display tabs
    @Composable
    fun invoke() {
        Tab(
            selected = uiState.value.source == Source.Ucs,
            onClick = {
                projectRouteLibraryViewModel.changeSource(Source.Ucs)
            },
            text = { Text(text = "UGCS") }
        )
        Tab(
            selected = uiState.value.source == Source.LocalStorage,
            onClick = {
                projectRouteLibraryViewModel.changeSource(Source.LocalStorage)
            },
            text = { Text(text = "On device") }
        )
    }
}
