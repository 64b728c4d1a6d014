/*
 * Settings rows for the other-settings menu, written as Compose functions that read state from
 * view models and write changes back through suspend calls or through LiveData results. The log
 * level and metrics rows use OtherSettingsViewModel. The metrics "send online" switch goes through
 * a confirmation dialog when it is turned off, and through EndpointConfigurationDialog when it is
 * turned on while the endpoint or dbName is missing. The experimental rows use
 * AircraftSettingsViewModel; most of them pick a single flag out of the ExperimentalFeatures set.
 * All of them go through ExperimentalFeatureSwitch, which puts an approval dialog in front of
 * every turn-on. Failures that come back through LiveData are shown with MenuViewModel.notify and
 * logged with Timber.
 */
package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.dalrevo.companion.R
import com.dalrevo.companion.BuildType
import com.dalrevo.companion.ui.state.LogLevel
import com.dalrevo.companion.ui.viewmodels.OtherSettingsViewModel
import timber.log.Timber
import com.dalrevo.companion.ui.viewmodels.withFeature
import com.dalrevo.facade.settings.ExperimentalFeatures
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import com.dalrevo.companion.ui.common.Label
import kotlinx.coroutines.launch
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.Dialog
import com.dalrevo.companion.datastore.MetricsOnlineSettings
import kotlinx.coroutines.CoroutineScope
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.companion.Flavors
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.settings.ExperimentalFeature
import kotlinx.coroutines.runBlocking
import org.koin.androidx.compose.koinViewModel
import androidx.compose.ui.platform.LocalContext
import com.dalrevo.companion.Application
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import androidx.compose.foundation.clickable
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import org.koin.compose.currentKoinScope

/**
 * Shows the current log level as a name plus a description, with a read-only dropdown of the
 * LogLevel entries allowed for BuildType.current. Picking one calls setLogLevel. When the LiveData
 * it returns emits, notifyRestartApp is raised, and the next composition posts the restart
 * message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogLevelSettings(
    modifier: Modifier = Modifier,
    menuViewModel: MenuViewModel,
    otherSettingsViewModel: OtherSettingsViewModel = viewModel()
) {
    // Used only in onExpandedChange, which hides the status bar each time the dropdown is toggled.
    val systemUiController = rememberSystemUiController()
    var menuExpanded by remember { mutableStateOf(false) }
    val logLevel by otherSettingsViewModel.logLevel.collectAsState()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Set from the setLogLevel observer and read during composition, so the notice is posted by
    // the recomposition that the flag change causes.
    var notifyRestartApp by remember { mutableStateOf(false) }
    if (notifyRestartApp) {
        // notify is called during composition, inside this guarded block. The block runs again
        // only after the flag is raised once more.
        val snackbarResultLiveData = menuViewModel.notify(stringResource(R.string.restart_app))
        // remember keeps the same Observer instance across recompositions, so every notice is
        // observed with one logging observer.
        val snackbarResultObserver: Observer<SnackbarResult> =
            remember { Observer { Timber.i(it.toString()) } }
        snackbarResultLiveData.observe(lifecycleOwner, snackbarResultObserver)
        // Clearing the flag in the same pass causes one more recomposition, and that pass skips
        // the block. Without this line, the notice would be posted again on every recomposition.
        notifyRestartApp = false
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The row weights give the text column 80% of the width and the dropdown 20%; for example,
        // a 400dp row splits into 320dp and 80dp.
        Column(
            modifier = Modifier.weight(0.8f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.log_level),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Joins the level's name and its description with one space, both taken from string
            // resources.
            Text(
                modifier = Modifier.padding(top = 4.dp),
                text = stringResource(logLevel.levelNameId) + " " +
                        stringResource(logLevel.levelDescriptionRes),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Each expand-change request inverts menuExpanded instead of taking the requested value,
        // and hides the status bar every time.
        ExposedDropdownMenuBox(
            expanded = menuExpanded,
            onExpandedChange = {
                systemUiController.isStatusBarVisible = false
                menuExpanded = !menuExpanded
            },
            modifier = Modifier.weight(0.2f)
        ) {
            // The read-only field is the anchor of the menu and shows only the level name.
            // onValueChange is a no-op because the text is never edited.
            OutlinedTextField(
                value = stringResource(logLevel.levelNameId),
                onValueChange = {},
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
                readOnly = true,
                trailingIcon = {
                    ExposedDropdownMenuDefaults
                        .TrailingIcon(expanded = menuExpanded)
                }
            )
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // Selecting a new level asks the user to restart the app once the change is applied
                LogLevel.entries.filter { it.isAvailableFor(BuildType.current) }.forEach { level ->
                    DropdownMenuItem(
                        text = { Text(stringResource(level.levelNameId)) },
                        onClick = {
                            otherSettingsViewModel.setLogLevel(level).observe(lifecycleOwner) {
                                notifyRestartApp = true
                            }
                            menuExpanded = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * Two switches, one to save metrics to a file and one to send them online. While sending online is
 * on, a row shows the endpoint with an Edit action that reopens the endpoint dialog. Both switches
 * display the flows from the model, so they move only after the stored value changes.
 */
@Composable
fun MetricsSettings(modifier: Modifier = Modifier, model: OtherSettingsViewModel = viewModel()) {
    val coroutineScope = rememberCoroutineScope()

    val saveToFile by model.metricsSaveToFile.collectAsState()
    val onlineSettings by model.metricsOnlineSettings.collectAsState()

    // Destructured MutableState pairs give a value and a setter. The endpoint dialog and the
    // confirmation dialog each have their own flag.
    val (isEndpointDialogOpen, setEndpointDialogOpen) = remember { mutableStateOf(false) }
    val (isConfirmDialogOpen, setConfirmDialogOpen) = remember { mutableStateOf(false) }

    // Launched in the composition's scope. The switch stays as it is until metricsSaveToFile emits
    // the saved value.
    fun handleSaveToFileChange(value: Boolean) {
        coroutineScope.launch {
            model.updateSaveToFile(value)
        }
    }

    // Ignores the value the Switch asks for and derives the action from the stored settings. For
    // example, with sendOnline=true, a tap opens the confirmation dialog rather than turning
    // sending off.
    fun handleSendOnlineChange() {
        coroutineScope.launch {
            val currentSettings = onlineSettings
            when {
                // Turning on and everything is configured → just enable it.
                !currentSettings.sendOnline && currentSettings.isConfigured() -> {
                    model.updateOnlineSettings { it.copy(sendOnline = true) }
                }
                // Turning off → ask for confirmation.
                currentSettings.sendOnline -> setConfirmDialogOpen(true)
                // Turning on, but endpoint/dbName are missing → open the endpoint dialog.
                else -> setEndpointDialogOpen(true)
            }
        }
    }

    // Writes endpoint, dbName and sendOnline=true in a single update, and closes the dialog only
    // after that update has returned. The copy starts from the settings read when the coroutine
    // began, not from the lambda's argument.
    fun handleEndpointConfirm(endpoint: String, dbName: String) {
        coroutineScope.launch {
            val currentSettings = onlineSettings
            model.updateOnlineSettings {
                currentSettings.copy(endpoint = endpoint, dbName = dbName, sendOnline = true)
            }
            setEndpointDialogOpen(false)
        }
    }

    // The dialog remembers its own fields, so initialEndpoint and initialDbName are used only when
    // it first enters composition.
    if (isEndpointDialogOpen) {
        EndpointConfigurationDialog(
            initialEndpoint = onlineSettings.endpoint,
            initialDbName = onlineSettings.dbName,
            onApply = ::handleEndpointConfirm,
            onCancel = { setEndpointDialogOpen(false) },
            model = model
        )
    }

    // Turning sending off asks first.
    if (isConfirmDialogOpen) {
        // Shown when a tap arrives while sendOnline is already true. OK launches the update and
        // closes the dialog without waiting for the write; dismissing or Cancel only closes it.
        AlertDialog(
            onDismissRequest = { setConfirmDialogOpen(false) },
            text = { Text(stringResource(R.string.metrics_stop_sending_online)) },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch { model.updateOnlineSettings { it.copy(sendOnline = false) } }
                    setConfirmDialogOpen(false)
                }) {
                    Text(stringResource(R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { setConfirmDialogOpen(false) }) {
                    Text(stringResource(R.string.action_cancel))
                }
            }
        )
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(text = stringResource(R.string.metrics_save_to_file))
            // The function reference passes the requested Boolean straight to updateSaveToFile.
            Switch(checked = saveToFile, onCheckedChange = ::handleSaveToFileChange)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(text = stringResource(R.string.metrics_send_online))
            // The lambda drops the requested value, because handleSendOnlineChange decides from
            // onlineSettings.
            Switch(
                checked = onlineSettings.sendOnline,
                onCheckedChange = { handleSendOnlineChange() }
            )
        }

        // The endpoint row and its Edit action exist only while sending online is on.
        if (onlineSettings.sendOnline) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Takes all the space left after the button, because it has weight 1 and the
                // button has none.
                Text(
                    text = onlineSettings.endpoint,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Closes the confirmation dialog before opening the endpoint dialog, so the two
                // are not shown together.
                TextButton(
                    onClick = {
                        setConfirmDialogOpen(false)
                        setEndpointDialogOpen(true)
                    }
                ) {
                    Text(stringResource(R.string.metrics_edit))
                }
            }
        }
    }
}

/**
 * Plain accessors for the MutableState flags used by the metrics handlers below. Writes go through
 * the state object, so any composable that reads it recomposes.
 */
private fun readConfigDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeConfigDialogShown(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Raised by onMetricsSwitchChanged when sending is turned on without a configuration.
 * onMetricsSettingsConfirm reads it to decide whether to enable sending after the dialog.
 */
private fun readEnableAfterConfig(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeEnableAfterConfig(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Launches the write of endpoint and dbName, leaving sendOnline as stored, and hides the dialog at
 * once without waiting for the write.
 */
private fun onMetricsSettingsApply(
    scope: CoroutineScope,
    model: OtherSettingsViewModel,
    metricsSettings: State<MetricsOnlineSettings>,
    metricsConfigDialogShown: MutableState<Boolean>,
    endpoint: String,
    dbName: String
) {
    scope.launch { applyMetricsSettings(model, endpoint, dbName, metricsSettings) }
    writeConfigDialogShown(metricsConfigDialogShown, false)
}

/**
 * Turns sending on with the current settings only if the enable-after-config flag is set. The
 * dialog is hidden in either case.
 */
private fun onMetricsSettingsConfirm(
    scope: CoroutineScope,
    metricsEnableAfterConfig: MutableState<Boolean>,
    model: OtherSettingsViewModel,
    metricsSettings: State<MetricsOnlineSettings>,
    metricsConfigDialogShown: MutableState<Boolean>
) {
    if (readEnableAfterConfig(metricsEnableAfterConfig)) {
        scope.launch { confirmMetricsSettings(model, metricsSettings) }
    }
    writeConfigDialogShown(metricsConfigDialogShown, false)
}

/**
 * Forwards the switch value to updateMetricsEnabled, which stores it as the save-to-file flag.
 */
private fun onMetricsToggled(scope: CoroutineScope, model: OtherSettingsViewModel, enabled: Boolean) {
    scope.launch { updateMetricsEnabled(model, enabled) }
}

/**
 * Switching on with a configured endpoint connects right away. Switching on without one raises
 * enable-after-config and shows the dialog, so onMetricsSettingsConfirm can finish the turn-on.
 * Switching off always disconnects.
 */
private fun onMetricsSwitchChanged(
    scope: CoroutineScope,
    metricsSettings: State<MetricsOnlineSettings>,
    metricsEnableAfterConfig: MutableState<Boolean>,
    metricsConfigDialogShown: MutableState<Boolean>,
    model: OtherSettingsViewModel,
    isEnabled: Boolean
) {
    if (isEnabled) {
        // Without a configured endpoint, open the configuration dialog first
        if (!readMetricsSettings(metricsSettings).isConfigured()) {
            writeEnableAfterConfig(metricsEnableAfterConfig, true)
            writeConfigDialogShown(metricsConfigDialogShown, true)
        } else {
            scope.launch { connectMetrics(model, metricsSettings) }
        }
    } else {
        scope.launch { disconnectMetrics(model, metricsSettings) }
    }
}

/**
 * Edits an endpoint and a dbName, and can test them through the model before applying. The states,
 * the validity, the scope and runTest are handed to EndpointConfigurationDialogContent, and
 * onApply and onCancel are passed through unchanged.
 */
@Suppress("FunctionNaming")
@Composable
fun EndpointConfigurationDialog(
    initialEndpoint: String,
    initialDbName: String,
    onApply: (endpoint: String, dbName: String) -> Unit,
    onCancel: () -> Unit,
    model: OtherSettingsViewModel = viewModel()
) {
    val scope = rememberCoroutineScope()

    // remember has no keys, so later changes to the initial values are ignored while the dialog
    // stays in composition.
    val endpoint = remember { mutableStateOf(initialEndpoint) }
    val dbName = remember { mutableStateOf(initialDbName) }
    val testStatus = remember { mutableStateOf<String?>(null) }
    val testSucceeded = remember { mutableStateOf(false) }
    val isTesting = remember { mutableStateOf(false) }

    // Recomputed on every recomposition. Whitespace-only input fails, so an endpoint of "  " makes
    // the form invalid.
    val isFormValid = readEndpoint(endpoint).isNotBlank() && readDbName(dbName).isNotBlank()

    // Kept across recompositions for the same model. Because it reads endpoint and dbName from
    // their states each time it runs, it still tests the current text.
    val runTest = remember(model) {
        // Clears the previous result and marks a test as running. testEndpoint counts as passed if
        // it returns without throwing: the status becomes "OK" and the lambda returns true. Any
        // Throwable stores its message, which may be null, and returns false. The finally block
        // clears isTesting in both cases.
        suspend {
            writeIsTesting(isTesting, true)
            writeTestStatus(testStatus, null)
            writeTestSucceeded(testSucceeded, false)
            try {
                model.testEndpoint(readEndpoint(endpoint), readDbName(dbName))
                writeTestSucceeded(testSucceeded, true)
                writeTestStatus(testStatus, "OK")
                true
            } catch (e: Throwable) {
                writeTestSucceeded(testSucceeded, false)
                writeTestStatus(testStatus, e.message)
                false
            } finally {
                writeIsTesting(isTesting, false)
            }
        }
    }

    // Outside taps and back presses don't close the dialog
    Dialog(onDismissRequest = {}) {
        // requiredWidth holds the surface at 400dp even when the window's constraints are narrower
        // or wider.
        Surface(
            modifier = Modifier.requiredWidth(400.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh
        ) {
            EndpointConfigurationDialogContent(
                endpoint = endpoint,
                isTesting = isTesting,
                testStatus = testStatus,
                testSucceeded = testSucceeded,
                dbName = dbName,
                isValid = isFormValid,
                scope = scope,
                runTest = runTest,
                onCancel = onCancel,
                onApply = onApply
            )
        }
    }
}

/**
 * Public read helpers for the dialog's states. Reading .value inside composition subscribes the
 * caller to changes.
 */
fun readEndpoint(endpoint: MutableState<String>): String {
    return endpoint.value
}

fun readDbName(dbName: MutableState<String>): String {
    return dbName.value
}

fun readTestStatus(testStatus: MutableState<String?>): String? {
    return testStatus.value
}

fun readIsTesting(isTesting: MutableState<Boolean>): Boolean {
    return isTesting.value
}

/**
 * Stores whether the last endpoint test passed; runTest resets it to false before each attempt.
 */
fun writeTestSucceeded(testSucceeded: MutableState<Boolean>, value: Boolean) {
    testSucceeded.value = value
}

fun readTestSucceeded(testSucceeded: MutableState<Boolean>): Boolean {
    return testSucceeded.value
}

/**
 * Private setter for the test-running flag; runTest raises it at the start and clears it in
 * finally.
 */
private fun writeIsTesting(isTesting: MutableState<Boolean>, value: Boolean) {
    isTesting.value = value
}

/**
 * Lists the experimental rows in a fixed order under a group title. This composable shares its
 * name with the imported ExperimentalFeatures type: calls resolve to the function and type
 * positions resolve to the class.
 */
@Composable
fun ExperimentalFeatures(
    modifier: Modifier = Modifier,
    menuViewModel: MenuViewModel
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        GroupTitle(text = stringResource(R.string.experimental_features))

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The M300Support row is composed only when Flavors.MODERN equals the literal
            // "modern".
            if ("modern" == Flavors.MODERN) {
                M300Support()
            }
            UseNewIcons()
            ShowActiveExecutorIndicator()
            AllowToMoveRouteControlButtons()
            AllowLowFreqObstacleTelemetry()
            SimulatorModePrefs(Modifier, menuViewModel)
            UseLightTheme()
        }
    }
}

/**
 * The switch is on only when the set contains an IsM300Supported with enabled == true. A missing
 * feature, or a set that is still null before the first emission, shows it off.
 */
@Composable
fun M300Support(
    modifier: Modifier = Modifier,
    model: AircraftSettingsViewModel = koinViewModel()
) {
    val experimentalFeatures by model.experimentalFeatures.collectAsState(initial = null)
    val m300Support = experimentalFeatures
        ?.set
        ?.filterIsInstance<ExperimentalFeature.IsM300Supported>()
        ?.firstOrNull()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text = stringResource(R.string.support_for_dji_m300_text))
        ExperimentalFeatureSwitch(
            m300Support?.enabled == true,
            onCheckedChange = remember(model) {
                {
                    // runBlocking makes the callback wait until setM300Support has finished before
                    // returning to the switch.
                    runBlocking { model.setM300Support(it) }
                }
            }
        )
    }
}

// The switch stays on unless the feature is explicitly disabled.
@Composable
internal fun UseNewIcons(modifier: Modifier = Modifier, model: AircraftSettingsViewModel = koinViewModel()) {
    val features = model.experimentalFeatures.collectAsState(null)
    Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = modifier.fillMaxWidth()) {
        Label(text = stringResource(R.string.use_new_icons))
        var experimentalFeatures = features.value
        val set = experimentalFeatures?.set
        val useNewIcons = set?.filterIsInstance<ExperimentalFeature.UseNewIcons>()?.firstOrNull()
        // Unlike M300Support, this flag is on by default: a null set gives true, a missing
        // UseNewIcons entry gives true, and only UseNewIcons(enabled=false) gives false.
        val enabled = !(useNewIcons?.enabled == false)
        // Keeping one callback per model stops ExperimentalFeatureSwitch, which remembers its
        // handler keyed on this lambda, from rebuilding the handler on every recomposition.
        ExperimentalFeatureSwitch(enabled, onCheckedChange = remember(model) { {
            runBlocking {
                model.useNewIconsSwitch(it)
            }

        } })
    }
}

/**
 * Same default-on reading as UseNewIcons: the indicator switch is off only when
 * ShowActiveExecutorIndicator is present with enabled=false.
 */
@Composable
internal fun ShowActiveExecutorIndicator(modifier: Modifier = Modifier, model: AircraftSettingsViewModel = koinViewModel()) {
    val features = model.experimentalFeatures.collectAsState(null)
    Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = modifier.fillMaxWidth()) {
        Label(text = stringResource(R.string.show_active_executor_of_the_route))
        var experimentalFeatures = features.value
        val set = experimentalFeatures?.set
        val indicator = set?.filterIsInstance<ExperimentalFeature.ShowActiveExecutorIndicator>()?.firstOrNull()
        val enabled = !(indicator?.enabled == false)
        ExperimentalFeatureSwitch(enabled, onCheckedChange = remember(model) { { 
            runBlocking {
                model.showActiveExecutorIndicatorSwitch(it)
            }

        } })

    }

}

// Each row shows a label and a switch that writes the flag through the view model.
@Composable
fun AllowToMoveRouteControlButtons(
    modifier: Modifier = Modifier,
    model: AircraftSettingsViewModel = koinViewModel()
) {
    val features by model.experimentalFeatures.collectAsState(initial = null)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text = stringResource(id = R.string.allow_to_move_route_control_buttons))

        // Off by default: true only when the feature is present with enabled == true, so a null
        // set or a missing entry reads as false.
        val isEnabled = features?.set
            ?.filterIsInstance<ExperimentalFeature.AllowToMoveRouteControlButtons>()
            ?.firstOrNull()?.enabled == true

        // Remembered per model so the switch keeps a stable callback. runBlocking waits for the
        // update before the click handler returns.
        val onUpdate = remember(model) {
            { it: Boolean ->
                runBlocking {
                    model.updateAllowToMoveRouteControlButtons(it)
                }
            }
        }
        ExperimentalFeatureSwitch(isEnabled, onUpdate)
    }
}

@Composable
fun AllowLowFreqObstacleTelemetry(
    modifier: Modifier = Modifier,
    model: AircraftSettingsViewModel = koinViewModel()
) {
    val features by model.experimentalFeatures.collectAsState(initial = null)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text = stringResource(id = R.string.allow_low_freq_obstacle_telemetry))
        // Off by default, like the row above: a null set or a missing feature leaves the switch
        // off.
        val isEnabled = features?.set
            ?.filterIsInstance<ExperimentalFeature.AllowLowFreqObstacleTelemetry>()
            ?.firstOrNull()?.enabled == true

        val onUpdate = remember(model) {
            { it: Boolean ->
                runBlocking {
                    model.updateAllowLowFreqObstacleTelemetry(enable = it)
                }
            }
        }
        ExperimentalFeatureSwitch(isEnabled, onUpdate)
    }
}

// Simulator mode toggle of the menu: shows the current mode and switches it
// using the simulator latitude and longitude from the settings model.
@Composable
private fun EnableSimulator(
    model: MenuViewModel,
    settingsModel: AircraftSettingsViewModel = koinViewModel()
) {
    // Follows the flight controller of the current aircraft; emits null while there is none.
    val enabled = remember {
        // Built once, because remember has no keys. transformLatest cancels the inner flow
        // whenever a new aircraft value arrives. With an aircraft, it takes the first
        // FlightController element of the aircraft and forwards the values of that controller's
        // isSimulatorEnabledField from aircraft.flow, cast to Boolean; a value that is not a
        // Boolean becomes null.
        listenAircraft(Application.rcLink)
            .transformLatest { aircraft ->
                if (aircraft != null) {
                    val subsystem = aircraft
                        .filterIsInstance<FlightController>()
                        .firstOrNull()
                    if (subsystem == null) {
                        emitAll(flow<Boolean?> { emit(null) })
                    } else {
                        emitAll(
                            aircraft.flow
                                .filter { it.field == subsystem.isSimulatorEnabledField }
                                .map { it.value as? Boolean }
                        )
                    }
                } else {
                    emitAll(flow<Boolean?> { emit(null) })
                }
            }
    }.collectAsState(null)

    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val geoPointLatitude = settingsModel.simulatorLatitude.collectAsState()
    val geoPointLongitude = settingsModel.simulatorLongitude.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text = stringResource(R.string.other_settings_enable_simulator_mode))
        // Null, meaning no aircraft, no controller or a value of another type, shows the switch
        // off.
        ExperimentalFeatureSwitch(
            enabled.value == true,
            onCheckedChange = remember(
                settingsModel,
                geoPointLatitude,
                geoPointLongitude,
                lifecycleOwner,
                context,
                model
            ) {
                { mode ->
                    val latitude = geoPointLatitude.value.toDoubleOrNull()
                    val longitude = geoPointLongitude.value.toDoubleOrNull()
                    // The returned LiveData carries a Throwable on failure. A null emission is
                    // ignored, and a non-null one is notified to the user and logged as an error.
                    settingsModel.changeSimulatorMode(mode, latitude, longitude).observe(
                        lifecycleOwner
                    ) { t ->
                        t?.let {
                            // Starts from the turn-off message and replaces it with the turn-on
                            // message when mode is true, so the text matches the direction that
                            // failed.
                            var text =
                                context.getString(R.string.cannot_turn_off_simulator_mode, it.localizedMessage)
                            if (mode) {
                                text = context.getString(R.string.cannot_turn_on_simulator_mode, it.localizedMessage)
                            }
                            model.notify(text).observe(lifecycleOwner) { result ->
                                Timber.i(result.toString())
                            }
                            Timber.e(text)
                        }
                    }
                }
            }
        )
    }
}

/**
 * Auto-enabling simulator flag. The save returns a LiveData that emits an error or null, and only
 * a non-null error produces a notice and a log entry.
 */
@Composable
private fun AutoSimulatorEnabled(
    viewModel: MenuViewModel,
    configViewModel: AircraftSettingsViewModel = koinViewModel()
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val autoSimulatorEnabled = configViewModel.autoSimulatorEnabled.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(
            text = stringResource(id = R.string.auto_enabling_simulator)
        )

        // The callback is not remembered, so each recomposition hands ExperimentalFeatureSwitch a
        // new lambda and its handler is rebuilt.
        ExperimentalFeatureSwitch(
            value = autoSimulatorEnabled.value,
            onCheckedChange = {
                configViewModel.setAutoSimulatorEnabled(it).observe(lifecycleOwner) { e ->
                    if (e != null) {
                        val message = context.getString(R.string.cannot_save_parameter, e.localizedMessage)
                        viewModel.notify(message).observe(lifecycleOwner) { Timber.i(it.toString()) }
                        Timber.e(message)
                    }
                }
            }
        )
    }
}

/**
 * Same save-and-report flow as AutoSimulatorEnabled, for the allowToManageSimulatorFromUgcs
 * setting.
 */
@Composable
private fun AllowToManageSimulatorFromUgcs(
    viewModel: MenuViewModel,
    configViewModel: AircraftSettingsViewModel = koinViewModel()
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val allowToManageEnabledSimulatorFromUgcs = configViewModel.allowToManageSimulatorFromUgcs.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(
            text = stringResource(id = R.string.allow_to_manage_simulator_from_ugcs)
        )

        ExperimentalFeatureSwitch(
            value = allowToManageEnabledSimulatorFromUgcs.value,
            onCheckedChange = {
                configViewModel.allowToManageSimulatorFromUgcs(it).observe(lifecycleOwner) { e ->
                    if (e != null) {
                        val message = context.getString(R.string.cannot_save_parameter, e.localizedMessage)
                        viewModel.notify(message).observe(lifecycleOwner) { Timber.i(it.toString()) }
                        Timber.e(message)
                    }
                }
            },
            warningText = stringResource(R.string.restart_app)
        )
    }
}

/**
 * Turn-on requests only open the approval dialog: onCheckedChange(true) is called only from
 * Approve. Turn-off requests close any open dialog and call onCheckedChange(false) right away. The
 * acceptance state is remembered per switch instance and has no keys, so it survives changes to
 * value.
 */
@Composable
private fun ExperimentalFeatureSwitch(
    value: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    warningText: String = stringResource(id = R.string.experimental_feature_warning_description),
) {
    val showDialog = remember { mutableStateOf(false) }

    // Null until the dialog is answered, true after Approve and false after Decline. For example,
    // value=false, a tap, then Approve gives accepted=true, and checked turns true once the model
    // reports value=true.
    val isExperimentalFeatureAccepted = remember { mutableStateOf<Boolean?>(null) }
    // Once the warning has been declined, the switch is shown as off
    // regardless of the passed value.
    val checked = value && isExperimentalFeatureAccepted.value != false
    // Keyed on onCheckedChange so the handler always calls the latest callback it was given.
    val onSwitchChange = remember(onCheckedChange) {
        { checked: Boolean ->
            // If the value is true, we show the dialog
            // to avoid enabling experimental features without user consent.
            if (checked) {
                showDialog.value = true
                // If the value is false, we hide the dialog
                // and call the onCheckedChange callback with false,
                // which means
                // that the experimental feature should be disabled.
            } else {
                showDialog.value = false
                onCheckedChange(false)
            }
        }
    }

    Switch(
        checked = checked,
        onCheckedChange = onSwitchChange
    )

    if (showDialog.value) {
        // The empty dismiss handler means only the dialog's buttons can close it.
        Dialog(onDismissRequest = {}) {
            Surface(
                modifier = Modifier.padding(24.dp),
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                ExperimentalFeatureDialogContent(
                    warningText = warningText,
                    onCheckedChange = onCheckedChange,
                    isExperimentalFeatureAccepted = isExperimentalFeatureAccepted,
                    showDialog = showDialog
                )
            }
        }
    }
}

/**
 * collectAsState() without an initial value requires experimentalFeatures to be a StateFlow, which
 * it is here; its value can still be null. The switch is off unless UseLightTheme is present with
 * enabled == true.
 */
@Composable
private fun UseLightTheme(model: AircraftSettingsViewModel = koinViewModel()) {
    val experimentalFeatures = model.experimentalFeatures.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(text = stringResource(id = R.string.use_light_theme))
        val value = experimentalFeatures.value?.set
            ?.filterIsInstance<ExperimentalFeature.UseLightTheme>()?.firstOrNull()?.enabled == true
        val onCheckedChange = remember(model) {
            { value: Boolean ->
                runBlocking {
                    // Writes through updateState with a copy that carries the new UseLightTheme
                    // flag; runBlocking waits for it to finish.
                    model.updateState {
                        it.updateUseLightTheme(value)
                    }
                }
            }
        }
        ExperimentalFeatureSwitch(
            value = value,
            onCheckedChange = onCheckedChange,
        )
    }
}

/**
 * Sets the status text shown after a test: "OK", an exception message, or null to clear it.
 */
fun writeTestStatus(testStatus: MutableState<String?>, value: String?) {
    testStatus.value = value
}

/**
 * Reads the current settings at call time, so coroutines launched earlier still see the latest
 * value.
 */
private fun readMetricsSettings(metricsSettings: State<MetricsOnlineSettings>): MetricsOnlineSettings = metricsSettings.value

/**
 * Copies the settings read at update time, not the lambda's argument, and changes only endpoint
 * and dbName; sendOnline keeps its stored value.
 */
private suspend fun applyMetricsSettings(
    model: OtherSettingsViewModel,
    endpoint: String,
    dbName: String,
    metricsSettings: State<MetricsOnlineSettings>
) = model.updateOnlineSettings { readMetricsSettings(metricsSettings).copy(endpoint = endpoint, dbName = dbName) }

/**
 * After configuration, confirming means the same thing as connecting: sendOnline is set to true.
 */
private suspend fun confirmMetricsSettings(model: OtherSettingsViewModel, metricsSettings: State<MetricsOnlineSettings>) =
    connectMetrics(model, metricsSettings)

/**
 * Maps the enabled flag onto the save-to-file setting.
 */
private suspend fun updateMetricsEnabled(model: OtherSettingsViewModel, enabled: Boolean) = model.updateSaveToFile(enabled)

/**
 * connectMetrics and disconnectMetrics differ only in the sendOnline value they write into a copy
 * of the current settings.
 */
private suspend fun connectMetrics(model: OtherSettingsViewModel, metricsSettings: State<MetricsOnlineSettings>) =
    model.updateOnlineSettings { readMetricsSettings(metricsSettings).copy(sendOnline = true) }

private suspend fun disconnectMetrics(model: OtherSettingsViewModel, metricsSettings: State<MetricsOnlineSettings>) =
    model.updateOnlineSettings { readMetricsSettings(metricsSettings).copy(sendOnline = false) }

/**
 * The warning before an experimental feature is turned on: Approve turns it on, Decline leaves it
 * off.
 */
@Composable
private fun ExperimentalFeatureDialogContent(
    warningText: String,
    onCheckedChange: (Boolean) -> Unit,
    isExperimentalFeatureAccepted: MutableState<Boolean?>,
    showDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            text = stringResource(R.string.experimental_feature_warning_title),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface
        )
        Text(text = warningText, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Decline records the refusal and closes the dialog without calling back, so nothing
            // is written and the switch stays off.
            TextButton(onClick = {
                isExperimentalFeatureAccepted.value = false
                showDialog.value = false
            }) {
                Text(stringResource(R.string.decline))
            }
            // Approve records acceptance before closing, then calls back with true. The switch
            // turns on only when the caller's value follows.
            TextButton(onClick = {
                isExperimentalFeatureAccepted.value = true
                showDialog.value = false
                onCheckedChange(true)
            }) {
                Text(stringResource(R.string.approve))
            }
        }
    }
}

/**
 * The simulator: turning it on at the typed location, starting it by itself when an aircraft
 * connects, and letting UgCS start it.
 */
@Composable
private fun SimulatorModePrefs(
    modifier: Modifier = Modifier,
    menuViewModel: MenuViewModel,
    model: AircraftSettingsViewModel = koinViewModel()
) {
    // Both coordinates are kept as strings in the model; parsing happens only when EnableSimulator
    // is toggled.
    val latitude by model.simulatorLatitude.collectAsState()
    val longitude by model.simulatorLongitude.collectAsState()
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // The same model is passed to each child, so the simulator rows share the coordinates and
        // flags.
        EnableSimulator(menuViewModel, model)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                modifier = Modifier.weight(1f),
                value = latitude,
                onValueChange = { model.setSimulatorLatitude(it.trim()) },
                label = { Text(stringResource(R.string.other_settings_latitude_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
            OutlinedTextField(
                modifier = Modifier.weight(1f),
                value = longitude,
                onValueChange = { model.setSimulatorLongitude(it.trim()) },
                label = { Text(stringResource(R.string.other_settings_longitude_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
        AutoSimulatorEnabled(menuViewModel, model)
        AllowToManageSimulatorFromUgcs(menuViewModel, model)
    }
}

/**
 * Wraps withFeature with a UseLightTheme feature that carries the given flag.
 */
private fun ExperimentalFeatures.updateUseLightTheme(enabled: Boolean): ExperimentalFeatures =
    withFeature(ExperimentalFeature.UseLightTheme(enabled))

// Shows the stored UGCS login credentials with their description,
// the saved login and a clear action.
@Composable
fun UgcsCredentials(
    modifier: Modifier = Modifier
) {
    // The credentials manager is taken from the current Koin scope. remember is keyed on the
    // scope, with a constant null as the other key, so it is looked up again only when the scope
    // changes.
    val scope = currentKoinScope()
    val manager = remember(null, scope) {
        scope.get<IUcsHciFacade.CredentialsManager>()
    }

    // Shows Credentials.DEFAULT until activeCredentials emits.
    val credentials by manager.activeCredentials.collectAsState(IUcsHciFacade.Credentials.DEFAULT)
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = modifier.then(Modifier.fillMaxWidth())
    ) {
        GroupTitle(text = stringResource(R.string.ugcs_login_credential))
        Text(
            stringResource(R.string.stored_user_credentials_description),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        // A blank login counts as no saved credentials
        val login = credentials.login.ifBlank { null }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = login ?: stringResource(R.string.no_saved_credentials),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // Clear is offered only when there is a non-blank login.
            if (login != null) {
                Text(
                    text = stringResource(R.string.clear),
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .clickable {
                            // removeStored runs in the composition's scope. The row changes once
                            // activeCredentials emits the result.
                            coroutineScope.launch {
                                manager.removeStored()
                            }
                        },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

    }
}
