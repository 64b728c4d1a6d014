package com.dalrevo.companion.ui.components.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the one dialog the main screen shows over its content (one app-wide instance, from Koin).
 * A dialog stays until it is hidden, whatever composable asked for it; [DialogHost] draws it.
 */
class DialogController {

    class Dialog(val type: DialogType, val content: @Composable (Modifier) -> Unit)

    private val current = MutableStateFlow<Dialog?>(null)

    val dialog: StateFlow<Dialog?> = current.asStateFlow()

    /** Shows the dialog, replacing any dialog that is open. */
    fun showDialog(type: DialogType, content: @Composable (Modifier) -> Unit) {
        current.value = Dialog(type, content)
    }

    /** Hides the open dialog (its own dismiss action). */
    fun hideDialog() {
        current.value = null
    }

    /** Closes whatever dialog is open, e.g. when a panel opens over the screen. */
    fun close() {
        hideDialog()
    }
}
