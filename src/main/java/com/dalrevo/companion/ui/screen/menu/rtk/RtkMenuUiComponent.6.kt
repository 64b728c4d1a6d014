package com.dalrevo.companion.ui.screen.menu.rtk

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.simpleVerticalScrollbar
import com.dalrevo.companion.ui.components.theme.rounded10
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import timber.log.Timber

// NTRIP settings dialog: connection fields with validation messages,
// a connect button and a cancel button.
@Composable
fun NtripSettingsDialog(
    model: RtkViewModel
) {

    // Every read below goes back through this State, so any new uiState emission recomposes the
    // screen with fresh values.
    val rtkUiState = model.uiState.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // Visibility starts as false, so the password is masked when first shown. It uses remember,
    // not rememberSaveable, so it resets after a configuration change.
    val passwordVisibility = remember { mutableStateOf(false) }
    // A single requester is shared by the password and mount point focus handlers, and it is
    // remembered so it survives recomposition.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // One scroll state is shared by the scrollbar and the scrolling column, so both track the same
    // offset.
    val scrollState = rememberScrollState()

    // The remembered state above sits outside this check, so password visibility and scroll
    // position persist while the screen is hidden, as long as this composable stays in
    // composition.
    if (rtkUiStateOf(rtkUiState).showNtripSettingsDialog) {

        // This full-size box with an opaque background covers whatever lies beneath it instead of
        // opening a separate dialog window.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {

                Row(
                    modifier = Modifier
                        .height(64.dp)
                        .fillMaxWidth()
                        .padding(4.dp, 8.dp, 4.dp, 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.Start)
                ) {
                    // A 40dp box with 8dp padding on each side leaves 24dp for the back image.
                    Row(
                        modifier = Modifier.width(40.dp).height(40.dp).padding(8.dp, 8.dp, 8.dp, 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)
                    ) {
                        // Tapping the back image cancels the edit exactly like the Cancel button.
                        Image(
                            alignment = Alignment.CenterStart,
                            painter = painterResource(R.drawable.back_settings),
                            contentDescription = "",
                            contentScale = ContentScale.None,
                            modifier = Modifier
                                .clickable(
                                    onClick = {
                                        model.cancelChangingNtripSettings().observe(lifecycleOwner) {
                                            if (it != null) {
                                                // The back arrow logs the whole throwable, including
                                                // its stack trace.
                                                Timber.e(it)
                                            }
                                        }
                                    }
                                )
                                .align(Alignment.CenterVertically)
                        )
                    }
                    // The title fills only the width left after the back button, so it is centred
                    // within that space rather than across the full screen.
                    Text(
                        text = stringResource(R.string.custom_network_configuration_title),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }

                // The scrollbar modifier comes before verticalScroll, so it is laid out against
                // the fixed viewport rather than the scrolled content, and it reads the same
                // scrollState.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .simpleVerticalScrollbar(scrollState)
                        .verticalScroll(scrollState),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // The keyboard controller can be null, which is why every onDone uses a safe
                    // call.
                    val keyboard = LocalSoftwareKeyboardController.current
                    val focusManager = LocalFocusManager.current
                    // This scope is tied to the composition and is passed to the focus handlers,
                    // so work they launch is cancelled when this content leaves.
                    val scope = rememberCoroutineScope()
                    val focusRequester: FocusRequester = remember { FocusRequester() }

                    // Every field is controlled by the view model: the shown text is the saved
                    // input, so a keystroke appears only after the model updates its state.
                    OutlinedTextField(
                        value = rtkUiStateOf(rtkUiState).savedNtripUserInput.ntripHost,
                        onValueChange = {
                            model.onNtripHostChange(it.trim())
                        },
                        shape = rounded10,
                        label = { Text(stringResource(R.string.host)) },
                        keyboardActions = KeyboardActions(
                            onDone = {
                                keyboard?.hide()
                            }
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        isError = rtkUiStateOf(rtkUiState).ntripValidationState.isHostInvalid(),
                        supportingText = {
                            if (rtkUiStateOf(rtkUiState).ntripValidationState.isHostInvalid()) {
                                // Whether the field is in error comes from the validation state;
                                // the wording only depends on emptiness. An empty field gets the
                                // shared empty-field text, and anything else gets the
                                // field-specific text.
                                Text(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = if (rtkUiStateOf(rtkUiState).savedNtripUserInput.ntripHost.isEmpty()) {
                                        stringResource(R.string.ntrip_valid_empty_field_error_text)
                                    } else {
                                        stringResource(R.string.ntrip_valid_host_error_text)
                                    },
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .width(370.dp)
                    )

                    // The port is kept as a string. The number keyboard is only a hint to the IME,
                    // so range and format checks come from the validation state.
                    OutlinedTextField(
                        value = rtkUiStateOf(rtkUiState).savedNtripUserInput.port,
                        onValueChange = {
                            model.onPortChange(it.trim())
                        },
                        shape = rounded10,
                        label = { Text(stringResource(R.string.port)) },
                        keyboardActions = KeyboardActions(
                            onDone = {
                                keyboard?.hide()
                            }
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        isError = rtkUiStateOf(rtkUiState).ntripValidationState.isPortInvalid(),
                        supportingText = {
                            if (rtkUiStateOf(rtkUiState).ntripValidationState.isPortInvalid()) {
                                // A non-empty invalid port gets the port-specific message, and an
                                // empty one gets the shared empty-field text.
                                Text(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = if (rtkUiStateOf(rtkUiState).savedNtripUserInput.port.isEmpty()) {
                                        stringResource(R.string.ntrip_valid_empty_field_error_text)
                                    } else {
                                        stringResource(R.string.ntrip_valid_port_error_text)
                                    },
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .width(370.dp)
                    )

                    OutlinedTextField(
                        value = rtkUiStateOf(rtkUiState).savedNtripUserInput.user,
                        onValueChange = {
                            model.onUserChange(it.trim())
                        },
                        shape = rounded10,
                        label = { Text(stringResource(R.string.user)) },
                        keyboardActions = KeyboardActions(
                            onDone = {
                                keyboard?.hide()
                            }
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        isError = rtkUiStateOf(rtkUiState).ntripValidationState.isUsernameInvalid(),
                        supportingText = {
                            if (rtkUiStateOf(rtkUiState).ntripValidationState.isUsernameInvalid()) {
                                // A non-empty invalid user name has no dedicated message, so the
                                // generic unknown-error text is shown.
                                Text(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = if (rtkUiStateOf(rtkUiState).savedNtripUserInput.user.isEmpty()) {
                                        stringResource(R.string.ntrip_valid_empty_field_error_text)
                                    } else {
                                        stringResource(R.string.ntrip_valid_unknown_error_text)
                                    },
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .width(370.dp)
                    )

                    OutlinedTextField(
                        value = rtkUiStateOf(rtkUiState).savedNtripUserInput.password,
                        onValueChange = {
                            model.onPasswordChange(it.trim())
                        },
                        shape = rounded10,
                        label = { Text(stringResource(R.string.password)) },
                        trailingIcon = {
                            val image = if (isPasswordVisible(passwordVisibility)) {
                                Icons.Filled.Visibility
                            } else {
                                Icons.Filled.VisibilityOff
                            }
                            val contentDescription =
                                if (isPasswordVisible(passwordVisibility)) {
                                    stringResource(R.string.hide_password)
                                } else {
                                    stringResource(R.string.show_password)
                                }
                            IconButton(
                                onClick = {
                                    setPasswordVisible(passwordVisibility, !isPasswordVisible(passwordVisibility))
                                }
                            ) {
                                Icon(
                                    imageVector = image,
                                    contentDescription = contentDescription
                                )
                            }
                        },
                        visualTransformation =
                            if (isPasswordVisible(
                                    passwordVisibility
                                )
                            ) {
                                VisualTransformation.None
                            } else {
                                PasswordVisualTransformation()
                            },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done,
                            keyboardType = KeyboardType.Password
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                keyboard?.hide()
                            }
                        ),
                        isError = rtkUiStateOf(rtkUiState).ntripValidationState.isPasswordInvalid(),
                        supportingText = {
                            if (rtkUiStateOf(rtkUiState).ntripValidationState.isPasswordInvalid()) {
                                Text(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = if (rtkUiStateOf(rtkUiState).savedNtripUserInput.password.isEmpty()) {
                                        stringResource(R.string.ntrip_valid_empty_field_error_text)
                                    } else {
                                        stringResource(R.string.ntrip_valid_password_error_text)
                                    },
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .width(370.dp)
                            .onFocusEvent { onPasswordFocus(scope, bringIntoViewRequester, it) }
                    )

                    OutlinedTextField(
                        value = rtkUiStateOf(rtkUiState).savedNtripUserInput.mountPoint,
                        onValueChange = {
                            model.onMountPointChange(it.trim())
                        },
                        shape = rounded10,
                        label = { Text(stringResource(R.string.mount_point)) },
                        keyboardActions = KeyboardActions(
                            onDone = {
                                keyboard?.hide()
                                focusManager.clearFocus()
                            }
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        isError = rtkUiStateOf(rtkUiState).ntripValidationState.isMountPointInvalid(),
                        supportingText = {
                            if (rtkUiStateOf(rtkUiState).ntripValidationState.isMountPointInvalid()) {
                                // The mount point, like the user name, falls back to the
                                // unknown-error text when it is non-empty but invalid.
                                Text(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = if (rtkUiStateOf(rtkUiState).savedNtripUserInput.mountPoint.isEmpty()) {
                                        stringResource(R.string.ntrip_valid_empty_field_error_text)
                                    } else {
                                        stringResource(R.string.ntrip_valid_unknown_error_text)
                                    },
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .width(370.dp)
                            .onFocusEvent { onMountPointFocus(scope, bringIntoViewRequester, it) }
                    )

                    Button(
                        onClick = {
                            onConnectClick(model, lifecycleOwner, context, rtkUiState)
                        },
                        modifier = Modifier
                            .width(370.dp),
                        enabled = rtkUiStateOf(rtkUiState).dialogButtonEnabled
                    ) {
                        Text(text = stringResource(R.string.connect))
                    }

                    OutlinedButton(
                        onClick = {
                            model.cancelChangingNtripSettings().observe(lifecycleOwner) {
                                if (it != null) {
                                    Timber.e(it.localizedMessage)
                                }
                            }
                        },
                        modifier = Modifier
                            .width(370.dp),
                        enabled = rtkUiStateOf(rtkUiState).dialogButtonEnabled
                    ) {
                        Text(text = stringResource(R.string.cancel_button))
                    }
                }
            }
        }
    }
}
