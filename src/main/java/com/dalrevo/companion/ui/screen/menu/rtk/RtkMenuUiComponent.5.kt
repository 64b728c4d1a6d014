package com.dalrevo.companion.ui.screen.menu.rtk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.viewmodels.RtkViewModel

@Composable
fun RtkMenuUiComponent(modifier: Modifier = Modifier, model: RtkViewModel) {
    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Sections are laid out top to bottom in call order, 16dp apart.
        ScanForDevices(Modifier, model)
        DeviceList(Modifier, model)
        ConnectedToBase(Modifier, model)
        StreamGeneric(Modifier, model)
        // GGA buttons appear only when the model asks for them, and are disabled while the NTRIP
        // stream is enabled.
        if (model.isGga24Button()) StreamToggle(Modifier, model, NtripType.GGA24, disabled = model.uiState.value.streamNtripEnabled) { StopStartButton(Modifier, model, NtripType.GGA24) }
        if (model.isGga600Button()) StreamToggle(Modifier, model, NtripType.GGA600, disabled = model.uiState.value.streamNtripEnabled) { StopStartButton(Modifier, model, NtripType.GGA600) }
        NtripSettings(Modifier, model)
        StreamToggle(Modifier, model, NtripType.NTRIP, disabled = (model.uiState.value.streamGgaEnabled || model.uiState.value.streamNtripEnabled) ) { StopStartButton(Modifier, model, NtripType.NTRIP) }
        StreamToggle(Modifier, model, NtripType.RECEIVER_INTERNAL) { StopStartButton(Modifier, model, NtripType.RECEIVER_INTERNAL) }
    }
}

@Composable
private fun NtripSettings(modifier: Modifier = Modifier, model: RtkViewModel) {
    // This collects uiState, so the saved values shown below update when the state changes.
    val state = model.uiState.collectAsState()
    Column(modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {

        // These rows show savedNtripUserInput only, not anything still being edited.
        Text(text = stringResource(R.string.custom_network_configuration_title),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyLarge)

        Row (horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
            // Every label has a fixed 100dp width, so the values line up in one column.
            Text(text = "${stringResource(R.string.ntrip_host)}:",
                modifier = Modifier.width(100.dp),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Start)
            // An empty field shows "-" rather than a blank cell. The same rule applies to port,
            // user and mount point.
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
            // The button opens NTRIP settings editing; this block never changes the values shown
            // above.
            Button(onClick = model::openChangingNtripSettings, modifier = Modifier.width(200.dp)) {
                Text(stringResource(id = R.string.change_em_dots))
            }

            }
    }
}

@Composable
private fun StopStartButton(modifier: Modifier = Modifier, model: RtkViewModel, ntripType: NtripType) {
    // Only NTRIP goes to startNtripOrRover. GGA24, GGA600 and RECEIVER_INTERNAL all go to
    // ggaOrRoverStartStop, which receives the type.
    Button(onClick = {
        if (ntripType == NtripType.NTRIP) {
            model.startNtripOrRover()
        } else {
            model.ggaOrRoverStartStop(ntripType)
        }
    }, modifier = modifier) {
        // GGA24 and GGA600 both read streamGgaEnabled, so while either GGA stream runs, both GGA
        // buttons show Stop. Because && binds tighter than ||, each type is paired only with its
        // own flag.
        if ((ntripType == NtripType.NTRIP && model.uiState.value.streamNtripEnabled)
            || (ntripType == NtripType.RECEIVER_INTERNAL && model.uiState.value.streamRoverEnabled)
            || (ntripType == NtripType.GGA24 || ntripType == NtripType.GGA600) && model.uiState.value.streamGgaEnabled) {
            Text(stringResource(id = R.string.stop))
        } else {
            Text(stringResource(id = R.string.start))
        }
    }
}

/**
 * Previews build RtkViewModel with no arguments and wrap it in AppTypography so text styles
 * resolve.
 */
@Preview(device = "id:pixel_fold", showBackground = true, backgroundColor = 0xFF222222)
@Composable
private fun NtripSettingsPreview() {
    AppTypography {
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
