package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.Label
import com.dalrevo.companion.ui.viewmodels.OtherSettingsViewModel
import kotlinx.coroutines.launch

@Composable
fun MetricsSettings(modifier: Modifier = Modifier, model: OtherSettingsViewModel = viewModel()) {
    // Updates launched here are cancelled if this composable leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    val saveToFile by model.metricsSaveToFile.collectAsState()
    val onlineSettings by model.metricsOnlineSettings.collectAsState()

    val (isEndpointDialogOpen, setEndpointDialogOpen) = remember { mutableStateOf(false) }
    val (isConfirmDialogOpen, setConfirmDialogOpen) = remember { mutableStateOf(false) }

    fun handleSaveToFileChange(value: Boolean) {
        coroutineScope.launch {
            model.updateSaveToFile(value)
        }
    }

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

    fun handleEndpointConfirm(endpoint: String, dbName: String) {
        coroutineScope.launch {
            // The new settings are built from the value read when this coroutine starts, not from
            // the lambda's argument.
            val currentSettings = onlineSettings
            model.updateOnlineSettings {
                // Saving the endpoint also turns sending on, so confirming the dialog completes
                // the enable that opened it.
                currentSettings.copy(endpoint = endpoint, dbName = dbName, sendOnline = true)
            }
            setEndpointDialogOpen(false)
        }
    }

    // The dialog exists only while the flag is set; both confirm and dismiss clear it.
    if (isEndpointDialogOpen) {
        EndpointConfigurationDialog(
            endpoint = onlineSettings.endpoint,
            dbName = onlineSettings.dbName,
            onConfirm = ::handleEndpointConfirm,
            onDismiss = { setEndpointDialogOpen(false) },
            model = model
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
            // Checked state comes from the model's flow, so the toggle appears only after
            // updateSaveToFile changes it.
            Switch(checked = saveToFile, onCheckedChange = ::handleSaveToFileChange)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(text = stringResource(R.string.metrics_send_online))
            // The switch's requested value is ignored and the decision is made from the current
            // settings, so the switch only moves once the model publishes new settings.
            Switch(
                checked = onlineSettings.sendOnline,
                onCheckedChange = { handleSendOnlineChange() }
            )
        }

        // The endpoint row is shown only while sending online is enabled.
        if (onlineSettings.sendOnline) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = onlineSettings.endpoint,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Edit reuses the endpoint dialog, prefilled with the current endpoint and dbName.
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
