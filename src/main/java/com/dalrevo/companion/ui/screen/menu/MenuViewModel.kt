package com.dalrevo.companion.ui.screen.menu

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The state of the settings menu: the page it opens on.
 */
class MenuViewModel : ViewModel() {

    data class MenuUiState(val selectedMenuPanel: MenuPanel = MenuPanel.RTK)

    private val mutableUiState = MutableStateFlow(MenuUiState())

    val uiState: StateFlow<MenuUiState> = mutableUiState.asStateFlow()

    /** Makes the menu open on [panel]. */
    fun showMenu(panel: MenuPanel) {
        mutableUiState.value = MenuUiState(panel)
    }
}
