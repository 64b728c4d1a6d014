/*
 * Shows a login form for a remote service, with a login field, a password field, a "save
 * credentials" checkbox and Cancel and Login buttons. UserLoginDialogViewModel owns the
 * credentials, the validation messages and the save flag in uiState, and every edit goes straight
 * to the model. The composable itself keeps only two local flags: whether the password is visible,
 * and whether the controls are enabled during a login attempt. Login calls model.onLogin directly
 * and calls onLoginSuccess only if that call does not throw. Cancel resets the model, turns saving
 * off and then calls onCancel.
 */
package com.dalrevo.companion.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.rounded10

import timber.log.Timber

@Composable
fun UserLoginDialog(
    modifier: Modifier = Modifier,
    onCancel: () -> Unit = {},
    onLoginSuccess: () -> Unit = {},
    model: UserLoginDialogViewModel = viewModel(),
) {
    // Every field value, validation message and the checkbox state are read from this single
    // state, so the text fields show whatever the model stores after onLoginChanged or
    // onPasswordChanged.
    val uiState = model.uiState.collectAsState()
    // Kept in remember rather than in the model, so it resets to hidden each time the dialog
    // leaves composition and toggling it never touches uiState.
    val showPassword = remember { mutableStateOf(false) }
    // Shared by both text fields and both buttons; it is false only while the login lambda runs.
    val buttonsEnabled = remember { mutableStateOf(true) }

    // The label lets the catch branch use return@login to skip onLoginSuccess. Credentials and the
    // save flag are read from uiState.value when the button is pressed, not when the lambda is
    // created.
    val login = login@{
        // Cleared before the model call and set back in the finally block, so the controls are
        // enabled again whether onLogin returns or throws.
        buttonsEnabled.value = false
        try {
            model.onLogin(
                uiState.value.credentials.login,
                uiState.value.credentials.password,
                uiState.value.needSaveCredentials,
            )
        } catch (e: Throwable) {
            // Any Throwable, including Errors, is logged and swallowed here. The finally block
            // still runs before the early return.
            Timber.e(e, "Error while login to UgCS.")
            // A failed login keeps the dialog open
            return@login
        } finally {
            buttonsEnabled.value = true
        }
        // Reached only when onLogin returned normally; by this point buttonsEnabled has already
        // been set back to true.
        onLoginSuccess()
    }


    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(id = R.string.ugcs_credentials_required),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            Column(modifier = Modifier.padding(top = 8.dp)) {
                // isError and supportingText both come from loginValidationMessage. When it is
                // null, the field has no error styling and its supporting slot is empty.
                OutlinedTextField(
                    value = uiState.value.credentials.login,
                    onValueChange = model::onLoginChanged,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = buttonsEnabled.value,
                    label = { Text(text = stringResource(id = R.string.login)) },
                    leadingIcon = { Icon(imageVector = Icons.Filled.Person, contentDescription = null) },
                    supportingText = { uiState.value.loginValidationMessage?.let { Text(text = it) } },
                    isError = uiState.value.loginValidationMessage != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    singleLine = true,
                    shape = rounded10,
                )
                // Uses the same validation pattern as the login field, driven by
                // passwordValidationMessage, and adds a visibility toggle.
                OutlinedTextField(
                    value = uiState.value.credentials.password,
                    onValueChange = model::onPasswordChanged,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = buttonsEnabled.value,
                    label = { Text(text = stringResource(id = R.string.password)) },
                    leadingIcon = { Icon(imageVector = Icons.Filled.Lock, contentDescription = null) },
                    trailingIcon = {
                        IconButton(onClick = { showPassword.value = !showPassword.value }) {
                            // Shows the outlined lock while the password is visible and the filled
                            // lock while it is masked.
                            Icon(
                                imageVector = if (showPassword.value) Icons.Outlined.Lock else Icons.Filled.Lock,
                                contentDescription = null,
                            )
                        }
                    },
                    supportingText = { uiState.value.passwordValidationMessage?.let { Text(text = it) } },
                    isError = uiState.value.passwordValidationMessage != null,
                    visualTransformation = if (showPassword.value) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    shape = rounded10,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox has no enabled flag, so it stays usable while a login is
                    // running. Its value is the model's needSaveCredentials, which is also the
                    // third argument passed to onLogin.
                    Checkbox(
                        checked = uiState.value.needSaveCredentials,
                        onCheckedChange = { model.saveCredentials(it) },
                    )
                    Text(
                        text = stringResource(id = R.string.save_credentials),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The model is cleaned and saving is switched off before onCancel is called, so
                // the caller sees the reset state.
                OutlinedButton(
                    onClick = {
                        model.clean()
                        model.saveCredentials(false)
                        onCancel()
                    },
                    enabled = buttonsEnabled.value,
                ) {
                    Text(text = stringResource(id = R.string.cancel))
                }
                // Disabled together with the fields while a login is running, which blocks a
                // second press until the first attempt returns.
                FilledTonalButton(
                    onClick = { login() },
                    enabled = buttonsEnabled.value,
                    colors = ButtonDefaults.filledTonalButtonColors(),
                ) {
                    Text(text = stringResource(id = R.string.login))
                }
            }
        }
    }
}
