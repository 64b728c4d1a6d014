package com.dalrevo.companion.ui.screen.main

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.dalrevo.companion.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A command that runs only once the operator confirms it: [msg] is the question asked, [onConfirm]
 * the command, [onDecline] what a No does.
 */
sealed class CommandConfirmation(
    @StringRes val msg: Int,
    val onConfirm: suspend () -> Unit,
    val onDecline: () -> Unit = {},
) {
    class Takeoff(onConfirm: suspend () -> Unit) : CommandConfirmation(R.string.confirm_take_off, onConfirm)
    class Land(onConfirm: suspend () -> Unit) : CommandConfirmation(R.string.confirm_land, onConfirm)
    class ReturnToHome(onConfirm: suspend () -> Unit) : CommandConfirmation(R.string.confirm_return_to_home, onConfirm)
    class Start(onConfirm: suspend () -> Unit) : CommandConfirmation(R.string.confirm_start, onConfirm)
    class Stop(onConfirm: suspend () -> Unit) : CommandConfirmation(R.string.confirm_stop, onConfirm)
    class Resume(onConfirm: suspend () -> Unit) : CommandConfirmation(R.string.confirm_resume, onConfirm)
}

/**
 * The confirmation the main screen asks for; one per screen, shared by the buttons that ask and
 * the dialog that shows it.
 */
class ConfirmationDialogViewModel : ViewModel() {

    /** [showConfirmDialog] is null while nothing is asked. */
    data class UiState(val showConfirmDialog: CommandConfirmation? = null)

    private val mutableUiState = MutableStateFlow(UiState())

    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    /** Asks for [confirmation]; null hides the question. */
    fun showConfirmation(confirmation: CommandConfirmation?) {
        mutableUiState.value = UiState(confirmation)
    }
}
