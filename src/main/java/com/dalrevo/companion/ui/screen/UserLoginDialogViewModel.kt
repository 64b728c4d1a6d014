/*
 * Holds the login dialog's state in one StateFlow. Visibility follows the facade's state, and each
 * edit to a field clears that field's validation message. onLogin validates the fields, logs in
 * while blocking the caller, stores the credentials if asked, and then hides the dialog.
 */
package com.dalrevo.companion.ui.screen

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.companion.R
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The UgCS login dialog: shown whenever the server asks for a login (the operator session turns
 * unauthorized), hidden once logged in or cancelled. The login field starts with the saved login.
 */
class UserLoginDialogViewModel(application: Application) : AndroidViewModel(application), KoinComponent {

    /**
     * The validation messages stay null until onLogin finds an empty field.
     */
    data class UiState(
        val isVisible: Boolean = false,
        val credentials: IUcsHciFacade.Credentials = IUcsHciFacade.Credentials.DEFAULT,
        val needSaveCredentials: Boolean = false,
        val loginValidationMessage: String? = null,
        val passwordValidationMessage: String? = null,
    )

    /**
     * Both dependencies are resolved through Koin when the view model is built, so Koin must
     * provide them by then.
     */
    private val hciFacade: IUcsHciFacade = get()
    private val credentialsManager: IUcsHciFacade.CredentialsManager = get()

    private val mutableUiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = mutableUiState.asStateFlow()

    init {
        viewModelScope.launch {
            // The saved login is copied in only if the field is still empty, so text typed before
            // the read is kept.
            val saved = credentialsManager.activeCredentials.first().login
            mutableUiState.update { if (it.credentials.login.isEmpty()) it.copy(credentials = it.credentials.copy(login = saved)) else it }
        }
        viewModelScope.launch {
            // Every state emission sets visibility, and any state other than Unauthorized hides
            // the dialog.
            hciFacade.state.collect { state ->
                mutableUiState.update { it.copy(isVisible = state == IUcsHciFacade.State.Unauthorized) }
            }
        }
    }

    fun onLoginChanged(login: String) = mutableUiState.update {
        it.copy(credentials = it.credentials.copy(login = login), loginValidationMessage = null)
    }

    fun onPasswordChanged(password: String) = mutableUiState.update {
        it.copy(credentials = it.credentials.copy(password = password), passwordValidationMessage = null)
    }

    fun saveCredentials(save: Boolean) = mutableUiState.update { it.copy(needSaveCredentials = save) }

    /** Empties the fields. */
    fun clean() = mutableUiState.update {
        // This resets only the credentials and the messages. The visibility and the save choice
        // stay as they are.
        it.copy(credentials = IUcsHciFacade.Credentials.DEFAULT, loginValidationMessage = null, passwordValidationMessage = null)
    }

    fun hide() = mutableUiState.update { it.copy(isVisible = false) }

    /**
     * Logs in and waits for the server's answer; throws when a field is empty or the server
     * refuses. On success the credentials are saved if [save], and the dialog closes.
     */
    fun onLogin(login: String, password: String, save: Boolean) {
        // A login of only spaces counts as empty, but a password of spaces is accepted.
        val empty = getApplication<Application>().getString(R.string.ntrip_valid_empty_field_error_text)
        val loginMessage = empty.takeIf { login.isBlank() }
        val passwordMessage = empty.takeIf { password.isEmpty() }
        mutableUiState.update { it.copy(loginValidationMessage = loginMessage, passwordValidationMessage = passwordMessage) }
        // The messages are published before require throws, so the dialog can show them. If both
        // fields are empty, the exception carries the login message.
        require(loginMessage == null && passwordMessage == null) { loginMessage ?: passwordMessage!! }

        // The login is trimmed and the password is used exactly as typed.
        val credentials = IUcsHciFacade.Credentials(login.trim(), password)
        // This blocks the calling thread until the login and the optional store finish. If login
        // throws, nothing is stored and the dialog stays open.
        runBlocking(Dispatchers.IO) {
            hciFacade.login(credentials)
            if (save) credentialsManager.store(credentials)
        }
        hide()
    }
}
