package com.dalrevo.companion.ui.screen.menu

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.datastore.MetricsOnlineSettings
import com.dalrevo.companion.ui.viewmodels.OtherSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFlagOne(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagOne(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readFlagTwo(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlagTwo(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun onMetricsSettingsApply(
    scope: CoroutineScope,
    model: OtherSettingsViewModel,
    metricsSettings: State<MetricsOnlineSettings>,
    metricsConfigDialogShown: MutableState<Boolean>,
    endpoint: String,
    dbName: String
) {
    // The dialog closes right away. The apply coroutine keeps running and does not hold the dialog
    // open until it finishes.
    scope.launch { applyMetricsSettings(model, endpoint, dbName, metricsSettings) }
    writeFlagOne(metricsConfigDialogShown, false)
}

private fun onMetricsSettingsConfirm(
    scope: CoroutineScope,
    metricsEnableAfterConfig: MutableState<Boolean>,
    model: OtherSettingsViewModel,
    metricsSettings: State<MetricsOnlineSettings>,
    metricsConfigDialogShown: MutableState<Boolean>
) {
    // This is set only when the switch was turned on without a configured endpoint, so confirming
    // then goes on to enable metrics. Otherwise confirming just closes the dialog.
    if (readFlagTwo(metricsEnableAfterConfig)) {
        scope.launch { confirmMetricsSettings(model, metricsSettings) }
    }
    writeFlagOne(metricsConfigDialogShown, false)
}

private fun onMetricsToggled(scope: CoroutineScope, model: OtherSettingsViewModel, enabled: Boolean) {
    scope.launch { updateMetricsEnabled(model, enabled) }
}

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
            writeFlagTwo(metricsEnableAfterConfig, true)
            writeFlagOne(metricsConfigDialogShown, true)
        } else {
            scope.launch { connectMetrics(model, metricsSettings) }
        }
    } else {
        // Turning off always disconnects, whether or not an endpoint is configured.
        scope.launch { disconnectMetrics(model, metricsSettings) }
    }
}

@Suppress("FunctionNaming")
@Composable
fun EndpointConfigurationDialog(
    initialEndpoint: String,
    initialDbName: String,
    onApply: (endpoint: String, dbName: String) -> Unit,
    onCancel: () -> Unit,
    model: OtherSettingsViewModel = viewModel()
) {
    // Coroutines launched from this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    val endpoint = remember { mutableStateOf(initialEndpoint) }
    val dbName = remember { mutableStateOf(initialDbName) }
    val testStatus = remember { mutableStateOf<String?>(null) }
    val testSucceeded = remember { mutableStateOf(false) }
    val isTesting = remember { mutableStateOf(false) }

    // This is recomputed on each recomposition from the current state. Values made only of
    // whitespace count as empty.
    val isFormValid = readEndpoint(endpoint).isNotBlank() && readDbName(dbName).isNotBlank()

    // This is keyed on model only. The lambda reads endpoint and dbName through state when it
    // runs, so it tests the values typed at that moment.
    val runTest = remember(model) {
        suspend {
            // The previous result is cleared first so a stale status isn't shown during a new
            // test.
            writeIsTesting(isTesting, true)
            writeTestStatus(testStatus, null)
            writeTestSucceeded(testSucceeded, false)
            try {
                model.testEndpoint(readEndpoint(endpoint), readDbName(dbName))
                writeTestSucceeded(testSucceeded, true)
                writeTestStatus(testStatus, "OK")
                // The result is true on success and false on any thrown error.
                true
            } catch (e: Throwable) {
                writeTestSucceeded(testSucceeded, false)
                // The status becomes null when the thrown error carries no message.
                writeTestStatus(testStatus, e.message)
                false
            } finally {
                // This runs on success, failure and cancellation, so the form never stays stuck in
                // testing.
                writeIsTesting(isTesting, false)
            }
        }
    }

    // Outside taps and back presses don't close the dialog
    Dialog(onDismissRequest = {}) {
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh
        ) {
            EndpointConfigurationContent(
                endpoint = endpoint,
                isTesting = isTesting,
                testStatus = testStatus,
                testSucceeded = testSucceeded,
                dbName = dbName,
                isFormValid = isFormValid,
                scope = scope,
                runTest = runTest,
                onCancel = onCancel,
                onApply = onApply
            )
        }
    }
}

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

fun writeTestSucceeded(testSucceeded: MutableState<Boolean>, value: Boolean) {
    testSucceeded.value = value
}

fun readTestSucceeded(testSucceeded: MutableState<Boolean>): Boolean {
    return testSucceeded.value
}

private fun writeIsTesting(isTesting: MutableState<Boolean>, value: Boolean) {
    isTesting.value = value
}
