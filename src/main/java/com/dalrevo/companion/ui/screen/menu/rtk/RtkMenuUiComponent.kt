/*
 * Builds the RTK settings screen in Jetpack Compose, plus a full-screen dialog for editing NTRIP
 * connection fields and a component that lists streaming controls. Every composable reads
 * RtkViewModel.uiState, so the switches, dropdown, labels and field values follow the view model's
 * state rather than holding their own. User actions go to view model methods such as
 * switchRtkPosition, switchMaintainAccuracy, saveNtripSettings and cancelChangingNtripSettings.
 * Failures come back either as a nullable Throwable in a callback or as an observable that is
 * watched with the current LifecycleOwner. Each failure is logged with Timber and reported through
 * MenuViewModel.notify, MenuViewModel.onException or a Toast. The lifecycle owner and context are
 * captured during composition, because the click lambdas that use them run outside composition.
 */
package com.dalrevo.companion.ui.screen.menu.rtk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.ui.screen.menu.MenuViewModel
import com.dalrevo.companion.ui.state.RtkUiMode
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrevo.companion.R
import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.LifecycleOwner
import timber.log.Timber
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import androidx.compose.material3.Button
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.dalrevo.companion.ui.components.simpleVerticalScrollbar
import com.dalrevo.companion.ui.components.theme.rounded10
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.ui.focus.FocusState
import com.dalrevo.companion.ui.components.theme.AlertCritical
import com.dalrevo.companion.ui.components.theme.AlertOk
import com.dalrevo.companion.ui.components.theme.AlertWarning
import com.dalrevo.companion.ui.state.RtkDisplayState
import com.dalrevo.companion.ui.state.RtkUIState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// RTK menu screen: lays out the status, mode, positioning, accuracy and NTRIP sections
// inside a scrollable scaffold.
@Composable
fun RtkMenu(
    rtkViewModel: RtkViewModel,
    menuViewModel: MenuViewModel = viewModel(),
    restartAircraftDialog: MutableState<Boolean>
) {
    // The by delegate subscribes RtkMenu to uiState, so each new emission recomposes the screen
    // and re-checks which sections are shown below.
    val rtkUiState by rtkViewModel.uiState.collectAsState()
    // Chained into every section and divider so they all sit on the theme background. Modifiers
    // are immutable, so sharing one instance carries no state between the sections.
    val backgroundColor: Color = MaterialTheme.colorScheme.background
    val backgroundModifier: Modifier = Modifier.background(backgroundColor)
    // This gives no start padding, 12dp at top and bottom and 16dp at the end, and it is reused by
    // every padded section. The start stays at 0, so the section text lines up with the Scaffold's
    // inner padding alone.
    val paddingModifier: Modifier = Modifier.padding(
        start = 0.dp,
        top = 12.dp,
        end = 16.dp,
        bottom = 12.dp
    )


    // Main Scaffold for the RTK screen layout
    Scaffold(
        snackbarHost = { SnackbarHost(menuViewModel.snackbarHostState) },
        content = { innerPadding ->

            // Column layout to hold all RTK sections vertically
            Column(
                modifier = backgroundModifier.then(
                    Modifier
                        // Make the column fill the entire screen
                        .fillMaxSize()
                        // Enable vertical scrolling, allowing users to scroll through the content
                        // if it exceeds the visible space
                        .verticalScroll(rememberScrollState())
                        // Apply the padding passed from the Scaffold, ensuring that the content
                        // doesn't overlap with system UI elements like the status bar or navigation bar
                        .padding(innerPadding)
                )
            ) {
                // RTK Status Section
                RtkStatus(
                    // Apply any modifiers such as padding to the RTK status section to ensure proper spacing
                    modifier = backgroundModifier.then(paddingModifier),
                    model = rtkViewModel
                )

                // Divider between RTK Status and RTK Mode sections
                HorizontalDivider(
                    modifier = backgroundModifier.fillMaxWidth()
                )

                // RTK Mode Section
                RtkMode(
                    // Apply any modifiers such as padding for correct layout spacing
                    modifier = backgroundModifier.then(paddingModifier),
                    viewModel = rtkViewModel,
                    restartAircraftDialog = restartAircraftDialog
                )

                // Only show additional RTK configuration options if an RTK device is connected
                // and the UI mode is not disabled, D-RTK or unknown
                if (
                    rtkUiState.rtkConnected &&
                    rtkUiState.rtkUiMode != RtkUiMode.DISABLED &&
                    rtkUiState.rtkUiMode != RtkUiMode.D_RTK &&
                    rtkUiState.rtkUiMode != RtkUiMode.UNKNOWN
                ) {
                    // Divider between RTK Mode and RTK Positioning sections
                    HorizontalDivider(
                        modifier = backgroundModifier.fillMaxWidth()
                    )

                    // RTK Positioning Section
                    RtkPositioning(
                        // Apply layout modifiers such as padding
                        modifier = backgroundModifier.then(paddingModifier),
                        model = rtkViewModel,
                        modelMenu = menuViewModel
                    )

                    // Divider between RTK Positioning and RTK Accuracy sections
                    HorizontalDivider(
                        modifier = backgroundModifier.fillMaxWidth()
                    )

                    // RTK Accuracy Section
                    RtkMaintainAccuracy(
                        modifier = backgroundModifier.then(paddingModifier),
                        model = rtkViewModel,
                        modelMenu = menuViewModel
                    )

                    // Divider between RTK Accuracy and other settings like NTRIP
                    HorizontalDivider(
                        modifier = backgroundModifier.fillMaxWidth()
                    )

                    // NTRIP Settings Section
                    // Shown only while NTRIP mode is active
                    if (rtkUiState.rtkUiMode == RtkUiMode.NTRIP) {
                        // The named argument model selects the private NtripSettings below, which
                        // shows the saved host, port, user and mount point with a button to edit
                        // them.
                        NtripSettings(
                            // Apply layout modifiers (such as padding) to keep consistent UI alignment
                            modifier = backgroundModifier.then(paddingModifier),
                            model = rtkViewModel
                        )

                        // Only paddingModifier is passed here, without backgroundModifier, unlike
                        // the sections above.
                        RtkStatusTable(
                            modifier = paddingModifier
                        )
                    }
                }
            }
        }
    )
}

// Positioning section of the RTK menu: a title and description with an enable switch,
// wired to the RTK view model.
@Composable
private fun RtkPositioning(
    modifier: Modifier = Modifier,
    rtkViewModel: RtkViewModel = viewModel(),
    viewModel: MenuViewModel = viewModel()
) {
    // The state is held as a State object and read through .value inside the Switch, so the switch
    // re-reads positioningEnabled whenever uiState emits.
    val rtkState = rtkViewModel.uiState.collectAsState()

    // Both locals are read here during composition because the onCheckedChange lambda runs later,
    // outside composition, where composition locals cannot be read.
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = stringResource(R.string.rtk_positioning),
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = stringResource(R.string.rtk_enable_description),
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // The checked value comes only from positioningEnabled. Toggling does not flip the
            // switch locally; it moves only after the view model publishes a new state.
            Switch(
                checked = rtkState.value.positioningEnabled,
                onCheckedChange = {
                    // The returned LiveData reports a failure of the switch request
                    rtkViewModel.switchPositionEnabled(it)
                        .observe(lifecycleOwner) { exception ->
                            exception?.let {
                                // Only a non-null exception is forwarded to
                                // MenuViewModel.onException, together with the context captured
                                // above. A null emission from the observed data is ignored.
                                viewModel.onException(context, exception)
                            }
                        }
                }
            )
        }
    }
}

/**
 * The parameters here are model, modelMenu and modifier, so RtkMenu's call with model= and
 * modelMenu= resolves to this overload rather than to the rtkViewModel/viewModel overload above.
 */
@Composable
private fun RtkPositioning(
    model: RtkViewModel,
    modelMenu: MenuViewModel = viewModel(),
    modifier: Modifier
) {
    // The types are spelled out: the state stays a State<RtkUIState>, which handleError reads
    // later through state.value to see the flag's value when the error arrives.
    val state: State<RtkUIState> = model.uiState.collectAsState()
    val owner: LifecycleOwner = LocalLifecycleOwner.current
    // Captured during composition so the handleError lambda, which runs from a callback, can build
    // strings and observe with the owner.
    val context: Context = LocalContext.current

    // Reports a failed toggle of RTK positioning to the user
    val handleError: (Throwable?) -> Unit = { error ->
        error?.let {
            // Only the localized message is logged, not the throwable with its stack trace.
            Timber.e(it.localizedMessage)

            // The verb comes from the flag's current value. If positioningEnabled is true when the
            // failure is reported, the message says the disable action failed; if it is false, it
            // says the enable action failed.
            val actionText = if (state.value.positioningEnabled) context.getString(R.string.disable_text) else context.getString(R.string.enable_text)

            // The notify result is observed with the composition's owner only so the outcome is
            // logged at info level. The user-facing text is the failed_enable_disable_rtk template
            // filled with the action text and the error message.
            modelMenu.notify(
                context.getString(
                    R.string.failed_enable_disable_rtk,
                    actionText,
                    it.localizedMessage
                )
            ).observe(owner) {
                Timber.i(it.toString())
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.rtk_positioning),
                style = MaterialTheme.typography.bodyLarge
            )
            // The switch again mirrors positioningEnabled. The new value goes to
            // switchRtkPosition, which reports back through a callback taking a nullable Throwable
            // rather than returning observable data.
            Switch(
                checked = state.value.positioningEnabled,
                onCheckedChange = {
                    model.switchRtkPosition(it) {
                        // This inner it is the callback's Throwable?, which shadows the Boolean
                        // from onCheckedChange. handleError does nothing when it is null.
                        handleError(it)
                    }
                }
            )
        }
    }
}

@Preview
@Composable
fun PreviewRtkPositioning() {
}

/**
 * This is the maintain-accuracy switch, bound to disconnectAfterTimeOutEnabled. Failures are
 * reported the same way as in RtkPositioning, but with their own message template.
 */
@Composable
private fun RtkMaintainAccuracy(
    modifier: Modifier = Modifier,
    model: RtkViewModel,
    modelMenu: MenuViewModel = viewModel()
) {
    val state: State<RtkUIState> = model.uiState.collectAsState()
    val owner: LifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight(1f) the text column takes all width the switch leaves, so a long
            // description wraps instead of pushing the switch out of the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = stringResource(R.string.maintain_accuracy),
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = stringResource(R.string.maintanancy_description),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The checked state is read from disconnectAfterTimeOutEnabled, so the switch moves
            // only when the view model updates that flag.
            Switch(
                checked = state.value.disconnectAfterTimeOutEnabled,
                onCheckedChange = {
                    model.switchMaintainAccuracy(it) {
                        // The callback's Throwable? shadows the Boolean it. A null value means
                        // success, and nothing is logged or shown.
                        it?.let {
                            Timber.e(it.localizedMessage)

                            // Unlike the positioning message, this template takes only the error
                            // text and no enable or disable verb.
                            modelMenu.notify(
                                context.getString(
                                    R.string.failed_enable_disable_rtk_ntrip_status,
                                    it.localizedMessage
                                )
                            ).observe(owner) {
                                Timber.i(it.toString())
                            }
                        }
                    }
                }
            )
        }
    }
}

@Preview
@Composable
fun PreviewRtkMaintainAccuracy() {
}

/**
 * Calls disconnectAfterTimeOut with the Boolean flag and observes the returned data for as long as
 * view is active. Every emission, including null, is forwarded, and notifyMaintainAccuracyFailure
 * is what filters out nulls. The expression body returns whatever observe returns.
 */
private fun observeMaintainAccuracyTimeout(
    viewModel: RtkViewModel,
    view: LifecycleOwner,
    menuViewModel: MenuViewModel,
    context: Context,
    maintainAccuracyTimeoutSeconds: Boolean,
) = viewModel
    .disconnectAfterTimeOut(maintainAccuracyTimeoutSeconds)
    .observe(view) {
        // The order of arguments here is context, then the owner view, then the emitted value,
        // which matches the helper's parameter list below.
        notifyMaintainAccuracyFailure(
            menuViewModel,
            context,
            view,
            it
        )
    }

/**
 * The Throwable parameter keeps the name maintainAccuracyTimeoutSeconds. A null value means there
 * is nothing to report, so the function does nothing for it.
 */
private fun notifyMaintainAccuracyFailure(
    menuViewModel: MenuViewModel,
    context: Context,
    view: LifecycleOwner,
    maintainAccuracyTimeoutSeconds: Throwable?
) {
    if (maintainAccuracyTimeoutSeconds != null) {
        // Passing the Throwable itself, rather than its message, lets Timber log the stack trace
        // as well.
        Timber.e(maintainAccuracyTimeoutSeconds)
        // The user message uses the maintain_accuracy_process_failed template with the localized
        // message. The notify result is observed only to log it at info level.
        menuViewModel.notify(
            context.getString(
                R.string.maintain_accuracy_process_failed,
                maintainAccuracyTimeoutSeconds.localizedMessage
            )
        ).observe(view) { result -> Timber.i("$result") }
    }
}

/**
 * This is a read-only dropdown that shows the current RtkUiMode label. The items themselves come
 * from rtkModeDropdownItems, which receives the same expanded state so it can work with the open
 * menu.
 */
@Composable
private fun RtkMode(
    modifier: Modifier = Modifier,
    viewModel: RtkViewModel,
    restartAircraftDialog: MutableState<Boolean>
) {
    // This controller is used only to hide the status bar whenever the dropdown is expanded or
    // collapsed through its anchor.
    val systemUiController = rememberSystemUiController()
    val uiState by viewModel.uiState.collectAsState()
    // The expanded flag is remembered across recompositions and starts as false. The same
    // MutableState is passed to rtkModeDropdownItems as initialSettings.
    val modesExpanded = remember { mutableStateOf(false) }
    // Fixed width for the anchor text field. The menu itself is not given this width.
    val dropdownWidth = 200.dp
    // Read here in composition and passed down to the item builder, which cannot read composition
    // locals from its click lambdas.
    val lifecycleOwner = LocalLifecycleOwner.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(id = R.string.rtk_mode),
            style = MaterialTheme.typography.bodyLarge
        )
        // The lambda is remembered with systemUiController as its key, so it is rebuilt only if
        // the controller instance changes, not on every recomposition.
        ExposedDropdownMenuBox(
            expanded = modesExpanded.value,
            onExpandedChange = remember(systemUiController) {
                {
                    // Toggles regardless of the requested state
                    systemUiController.isStatusBarVisible = false
                    // The requested boolean is ignored: each call inverts the current value. For
                    // example, tapping while closed opens the menu, and tapping again closes it.
                    modesExpanded.value = !modesExpanded.value
                }
            }
        ) {
            // The field shows stringResource of uiState.rtkUiMode.labelRes, so it relabels as soon
            // as the mode changes in state. readOnly and the empty onValueChange keep typing from
            // altering it, and menuAnchor with PrimaryNotEditable makes it open the menu.
            OutlinedTextField(
                value = stringResource(id = uiState.rtkUiMode.labelRes),
                onValueChange = remember {
                    {}
                },
                modifier = Modifier
                    .width(dropdownWidth)
                    .menuAnchor(
                        type = MenuAnchorType.PrimaryNotEditable
                    ),
                readOnly = true,
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(
                        expanded = modesExpanded.value
                    )
                }
            )
            // Dismissing, for example by tapping outside, always sets the flag to false rather
            // than toggling it, so a dismiss can never reopen the menu.
            DropdownMenu(
                expanded = modesExpanded.value,
                onDismissRequest = remember { { modesExpanded.value = false } }
            ) {
                // The remaining arguments give the item builder access to the view model, the
                // restart-aircraft dialog flag and the lifecycle owner for observing results.
                rtkModeDropdownItems(
                    viewModel = viewModel,
                    lifecycleOwner = lifecycleOwner,
                    restartAircraftDialog = restartAircraftDialog,
                    initialSettings = modesExpanded
                )
            }
        }
    }
}

/**
 * Stacks the device, base and stream controls in a column spaced 16dp apart. The stream toggles
 * read uiState.value directly to work out their disabled flags.
 */
@Composable
fun RtkMenuUiComponent(modifier: Modifier = Modifier, model: RtkViewModel) {
    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ScanForDevices(Modifier, model)
        DeviceList(Modifier, model)
        ConnectedToBase(Modifier, model)
        StreamGeneric(Modifier, model)
        // The GGA24 row appears only when isGga24Button returns true. It is disabled while
        // streamNtripEnabled is true, so a GGA stream cannot be toggled during an NTRIP stream.
        if (model.isGga24Button()) StreamToggle(Modifier, model, NtripType.GGA24, disabled = model.uiState.value.streamNtripEnabled) { StopStartButton(Modifier, model, NtripType.GGA24) }
        // The GGA600 row follows the same rule as GGA24, gated by isGga600Button.
        if (model.isGga600Button()) StreamToggle(Modifier, model, NtripType.GGA600, disabled = model.uiState.value.streamNtripEnabled) { StopStartButton(Modifier, model, NtripType.GGA600) }
        NtripSettings(Modifier, model)
        // The NTRIP toggle is disabled when either streamGgaEnabled or streamNtripEnabled is true.
        // For example, GGA on and NTRIP off gives true || false = true, so it is disabled; both
        // off gives false, so it is enabled.
        StreamToggle(Modifier, model, NtripType.NTRIP, disabled = (model.uiState.value.streamGgaEnabled || model.uiState.value.streamNtripEnabled) ) { StopStartButton(Modifier, model, NtripType.NTRIP) }
        // No disabled argument is passed for the receiver-internal toggle, so it gets
        // StreamToggle's default for that parameter.
        StreamToggle(Modifier, model, NtripType.RECEIVER_INTERNAL) { StopStartButton(Modifier, model, NtripType.RECEIVER_INTERNAL) }
    }
}

/**
 * This is a summary of the saved NTRIP input: host, port, user and mount point, each in a fixed
 * 100dp label column with the value beside it, plus a button that opens the editing dialog. The
 * password is not listed.
 */
@Composable
private fun NtripSettings(modifier: Modifier = Modifier, model: RtkViewModel) {
    val state = model.uiState.collectAsState()
    Column(modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {

        Text(text = stringResource(R.string.custom_network_configuration_title),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyLarge)

        Row (horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
            Text(text = "${stringResource(R.string.ntrip_host)}:",
                modifier = Modifier.width(100.dp),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Start)
            // An empty value is shown as a dash. For example, ntripHost "" displays "-", while
            // "abc" displays "abc".
            Text(text = state.value.savedNtripUserInput.ntripHost.ifEmpty { "-" },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp),
                style = MaterialTheme.typography.bodyMedium)
        }

        Row (horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
            Text(text = "${stringResource(R.string.port)}:",
                modifier = Modifier.width(100.dp),
                style = MaterialTheme.typography.bodyMedium)
            // The port is held as a String, so the same ifEmpty fallback applies. An unset port
            // shows "-" rather than a number.
            Text(text = state.value.savedNtripUserInput.port.ifEmpty { "-" },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp),
                style = MaterialTheme.typography.bodyMedium)
        }

        Row (horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
            Text(text = "${stringResource(R.string.user)}:",
                modifier = Modifier.width(100.dp),
                style = MaterialTheme.typography.bodyMedium)
            Text(text = state.value.savedNtripUserInput.user.ifEmpty { "-" },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp),
                style = MaterialTheme.typography.bodyMedium)
        }

        Row (horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                text = "${stringResource(R.string.mountpoint)}:",
                modifier = Modifier.width(100.dp),
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = state.value.savedNtripUserInput.mountPoint.ifEmpty { "-" },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
            Row(modifier = Modifier
                .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.Start),
                verticalAlignment = Alignment.Top) {
            // The method reference hands the click straight to openChangingNtripSettings. Nothing
            // is read from the displayed values here.
            Button(onClick = model::openChangingNtripSettings, modifier = Modifier.width(200.dp)) {
                Text(stringResource(id = R.string.change_em_dots))
            }

            }
    }
}

/**
 * A single button starts or stops the stream for ntripType. NTRIP goes through startNtripOrRover,
 * and every other type goes through ggaOrRoverStartStop.
 */
@Composable
private fun StopStartButton(modifier: Modifier = Modifier, model: RtkViewModel, ntripType: NtripType) {
    Button(onClick = {
        if (ntripType == NtripType.NTRIP) {
            // NTRIP is the only type routed here; all the other types, including
            // RECEIVER_INTERNAL, take the else branch with the type passed along.
            model.startNtripOrRover()
        } else {
            model.ggaOrRoverStartStop(ntripType)
        }
    }, modifier = modifier) {
        // && binds tighter than ||, so the last clause reads (GGA24 or GGA600) and
        // streamGgaEnabled. For example, GGA600 with streamGgaEnabled true shows stop, and
        // RECEIVER_INTERNAL with streamRoverEnabled false shows start. Both GGA types share one
        // flag.
        if ((ntripType == NtripType.NTRIP && model.uiState.value.streamNtripEnabled)
            || (ntripType == NtripType.RECEIVER_INTERNAL && model.uiState.value.streamRoverEnabled)
            || (ntripType == NtripType.GGA24 || ntripType == NtripType.GGA600) && model.uiState.value.streamGgaEnabled) {
            Text(stringResource(id = R.string.stop))
        } else {
            Text(stringResource(id = R.string.start))
        }
    }
}

@Preview(device = "id:pixel_fold", showBackground = true, backgroundColor = 0xFF222222)
@Composable
private fun NtripSettingsPreview() {
    AppTypography {
        // The preview builds its own RtkViewModel instance directly rather than obtaining one
        // through viewModel().
        NtripSettings(model = RtkViewModel())
    }
}

@Preview(device = "id:pixel_fold", showBackground = true, backgroundColor = 0xFF222222)
@Composable
private fun StopStartButtonPreview() {
    AppTypography {
        StopStartButton(model = RtkViewModel(), ntripType = NtripType.GGA24)
    }
}

// NTRIP settings dialog: connection fields with validation messages,
// a connect button and a cancel button.
@Composable
fun NtripSettingsDialog(
    model: RtkViewModel
) {

    // Held as a State and passed as a whole to saveNtripSettings, so that helper can read the
    // dialog flag at the moment a failure arrives, not when the button was pressed.
    val rtkUiState = model.uiState.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // Starts as false, so the password is masked when the dialog first appears. It is remembered,
    // so the choice survives recomposition while the dialog stays composed.
    val passwordVisibility = remember { mutableStateOf(false) }
    // One requester is shared by the focus handlers of the password and mount point fields.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // The same scroll state drives both the scrollbar drawing and verticalScroll below, so the
    // scrollbar tracks the actual scroll position.
    val scrollState = rememberScrollState()

    // The whole dialog is composed only while showNtripSettingsDialog is true. When the flag turns
    // false, it leaves composition, and its remembered password visibility and scroll position are
    // lost.
    if (rtkUiStateOf(rtkUiState).showNtripSettingsDialog) {

        // A full-size Box with an opaque background column covers whatever screen sits behind the
        // dialog.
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

                // This is the top bar: a fixed 64dp row holding the back control and the centred
                // title.
                Row(
                    modifier = Modifier
                        .height(64.dp)
                        .fillMaxWidth()
                        .padding(4.dp, 8.dp, 4.dp, 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.Start)
                ) {
                    Row(
                        modifier = Modifier.width(40.dp).height(40.dp).padding(8.dp, 8.dp, 8.dp, 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)
                    ) {
                        // Tapping the back image cancels editing, the same as the cancel button. A
                        // non-null error from the cancel result is logged with its stack trace.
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
                                                Timber.e(it)
                                            }
                                        }
                                    }
                                )
                                .align(Alignment.CenterVertically)
                        )
                    }
                    Text(
                        text = stringResource(R.string.custom_network_configuration_title),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }

                // simpleVerticalScrollbar comes before verticalScroll in the chain and uses the
                // same state. Only this field area scrolls; the top bar stays fixed.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .simpleVerticalScrollbar(scrollState)
                        .verticalScroll(scrollState),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // The keyboard controller can be null, so each onDone uses keyboard?.hide().
                    val keyboard = LocalSoftwareKeyboardController.current
                    val focusManager = LocalFocusManager.current
                    // This scope is tied to the dialog's composition and runs the bringIntoView
                    // coroutines started from focus events.
                    val scope = rememberCoroutineScope()
                    // The same FocusRequester is attached to all five fields.
                    val focusRequester: FocusRequester = remember { FocusRequester() }

                    // The field shows savedNtripUserInput.ntripHost from state. Each edit is
                    // trimmed before it goes to onNtripHostChange, so " abc " is stored as "abc"
                    // and spaces cannot be kept at either end.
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
                                // Shown only when isHostInvalid is true. An empty host gets the
                                // generic empty-field text; a non-empty invalid host gets the
                                // host-specific error.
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

                    // KeyboardType.Number only asks the soft keyboard for digits and does not
                    // filter pasted or typed text. Whether the port is valid is still decided by
                    // isPortInvalid in state.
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
                                // Same rule as the host field: an empty port gets the empty-field
                                // message, and any other invalid port gets the port-specific
                                // message.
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

                    // The user value is trimmed and sent to onUserChange. Validity comes from
                    // isUsernameInvalid.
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
                                // A non-empty invalid user name falls back to the generic
                                // unknown-error text, because there is no user-specific message.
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

                    // The password is trimmed like the other fields, so leading and trailing
                    // spaces are always dropped from what is stored.
                    OutlinedTextField(
                        value = rtkUiStateOf(rtkUiState).savedNtripUserInput.password,
                        onValueChange = {
                            model.onPasswordChange(it.trim())
                        },
                        shape = rounded10,
                        label = { Text(stringResource(R.string.password)) },
                        trailingIcon = {
                            val image = if (isPasswordVisible(passwordVisibility)) {
                                // The icon shows the current state: an open eye while the password
                                // is visible and a crossed eye while it is masked. The content
                                // description names the action a tap will perform.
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
                                // A visible password uses no transformation. Otherwise
                                // PasswordVisualTransformation masks each character on screen,
                                // while the stored value stays unchanged.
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
                                // An empty password gets the empty-field message, and any other
                                // invalid password gets the password-specific one.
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
                            .onFocusEvent { bringIntoViewOnFocus(scope, bringIntoViewRequester, it) }
                    )

                    // The mount point is the last field, so its Done action also clears focus,
                    // whereas the other fields only hide the keyboard.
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
                                // A non-empty invalid mount point uses the generic unknown-error
                                // text, the same as the user field.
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
                            .onFocusEvent { bringIntoViewOnFocus(scope, bringIntoViewRequester, it) }
                    )

                    // Connect is enabled only while dialogButtonEnabled is true. Its click passes
                    // the State itself, not its value, to saveNtripSettings.
                    Button(
                        onClick = {
                            saveNtripSettings(model, lifecycleOwner, context, rtkUiState)
                        },
                        modifier = Modifier
                            .width(370.dp),
                        enabled = rtkUiStateOf(rtkUiState).dialogButtonEnabled
                    ) {
                        Text(text = stringResource(R.string.connect))
                    }

                    // Cancel shares the dialogButtonEnabled gate with Connect. A failed cancel is
                    // logged by message only.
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

/**
 * Shows the RTK status text in a colour picked from the current display state.
 */
@Composable
private fun RtkStatus(
    modifier: Modifier = Modifier,
    model: RtkViewModel,
) {
    val uiState by model.uiState.collectAsState()
    val displayState = uiState.displayState
    val context = LocalContext.current

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = stringResource(R.string.rtk_status),
            style = MaterialTheme.typography.bodyLarge
        )
        // The when is used as an expression, so it must cover every RtkDisplayState case.
        // NotConnected is matched by type with is, and the other three are matched by equality.
        Text(
            text = displayState.getText(context),
            color = when (displayState) {
                RtkDisplayState.Connected -> AlertOk
                RtkDisplayState.ConnectedDataNotInUse -> AlertWarning
                is RtkDisplayState.NotConnected -> AlertCritical
                RtkDisplayState.Disabled -> MaterialTheme.colorScheme.onSurfaceVariant
            }
        )
    }
}

// Scrolls a focused input field into view.
@OptIn(ExperimentalFoundationApi::class)
private fun bringIntoViewOnFocus(
    scope: CoroutineScope,
    requester: BringIntoViewRequester,
    event: FocusState,
) {
    // Only gaining focus triggers a scroll; losing focus does nothing. bringIntoView is a suspend
    // function, so it runs in the given coroutine scope instead of in the focus callback.
    if (event.isFocused) {
        scope.launch {
            requester.bringIntoView()
        }
    }
}

// Saves the NTRIP settings and shows a failure toast while the dialog is open.
private fun saveNtripSettings(
    model: RtkViewModel,
    owner: LifecycleOwner,
    context: Context,
    state: State<RtkUIState>,
) {
    // The save result is observed with the given owner. Each non-null Throwable it emits is
    // treated as a failure.
    val data = model.saveNtripSettings()
    data.observe(owner) { e ->
        if (e != null) {
            Timber.e(e)
            // The message falls back when the error has no localized text. For example, a message
            // of "timeout" is inserted into the parameterised template, while a null message gives
            // the plain failure string.
            val message: String = if (e.localizedMessage != null) {
                context.getString(R.string.connection_custom_network_failed_with_param, e.localizedMessage)
            } else {
                context.getString(R.string.connection_custom_network_failed)
            }
            // The dialog flag is read when the failure arrives. If the dialog has already closed
            // by then, only the log entry remains and no toast is shown.
            if (state.value.showNtripSettingsDialog) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
            if (e.message.equals(RtkViewModel.INVALID_PARAMETERS)) {
                return@observe
            }
        }
    }
}
