/*
 * Compose pieces of the RTK menu that all read one RtkViewModel. The mode dropdown sends a mode
 * change and reacts to the result it observes. The status table and the one-line sections collect
 * the view model's uiState flow, so they recompose on each new RtkUIState. StatusRow turns a
 * missing value into a dash. The stream rows take their labels from NtripType and draw their
 * controls only when not disabled. The small helpers read or write state holders that the caller
 * owns.
 */
package com.dalrevo.companion.ui.screen.menu.rtk

import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.CompactParameter
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.companion.ui.components.theme.UgcsTypography
import com.dalrevo.companion.ui.state.RtkUIState
import com.dalrevo.companion.ui.state.RtkUiMode
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import com.dalrevo.facade.rtk.Rtk
import java.util.Locale
import org.koin.androidx.compose.koinViewModel

/**
 * The RTK modes to choose from. NTRIP without a stored account opens the NTRIP dialog; D-RTK
 * takes effect once the aircraft restarts, which the restart dialog says.
 */
@Composable
fun rtkModeDropdownItems(
    viewModel: RtkViewModel,
    lifecycleOwner: LifecycleOwner,
    restartAircraftDialog: MutableState<Boolean>,
    initialSettings: MutableState<Boolean>
) {
    // Captured here because LocalContext can only be read during composition, while the toast is
    // built later in the observer callback.
    val context = LocalContext.current
    // UNKNOWN is left out so the pilot can only pick a real mode; the others keep their enum
    // order: disabled, NTRIP, D-RTK.
    RtkUiMode.entries.filter { it != RtkUiMode.UNKNOWN }.forEach { mode ->
        DropdownMenuItem(
            text = { Text(stringResource(mode.labelRes)) },
            onClick = {
                initialSettings.value = false
                viewModel.changeMode(mode).observe(lifecycleOwner) { error ->
                    when {
                        // The order of branches matters: a missing NTRIP account is checked before
                        // the generic failure branch, so it opens the account dialog instead of a
                        // toast.
                        error is Rtk.EmptyNtripSettings -> viewModel.openChangingNtripSettings()
                        // Any other failure gives a short toast with the localized message
                        // appended; a null message leaves only the label text.
                        error != null -> Toast.makeText(
                            context,
                            "${context.getString(R.string.failed_to_change_rtk_mode)} ${error.localizedMessage.orEmpty()}",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Reached only when error is null, so the restart dialog opens for D-RTK
                        // only after the change succeeded; success in the other modes does nothing
                        // here.
                        mode == RtkUiMode.D_RTK -> restartAircraftDialog.value = true
                    }
                }
            }
        )
    }
}

/**
 * The RTK solution: its kind, the heading and the aircraft's position, and the satellites of the
 * aircraft's first antenna.
 */
@Composable
fun RtkStatusTable(modifier: Modifier = Modifier, model: RtkViewModel = koinViewModel()) {
    // A null rtkInfo, while no RTK module is connected, makes every row below fall through to a
    // dash through the safe calls.
    val info = model.uiState.collectAsState().value.rtkInfo
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        StatusRow(R.string.positioning, info?.positioning?.name)
        // Locale.UK keeps the decimal point a dot whatever the device locale; a heading of 123.46
        // shows as 123.5°.
        StatusRow(R.string.orientation, info?.heading?.let { String.format(Locale.UK, "%.1f°", it) })
        // Seven decimals are always printed, so 51.5 shows as 51.5000000.
        StatusRow(R.string.latitude, info?.mobileStationLocation?.latitude?.let { String.format(Locale.UK, "%.7f", it) })
        StatusRow(R.string.longitude, info?.mobileStationLocation?.longitude?.let { String.format(Locale.UK, "%.7f", it) })
        // Two decimals plus the unit, so an altitude of 102.3 shows as 102.30 m.
        StatusRow(R.string.ellipsoidal_height, info?.mobileStationLocation?.altitude?.let { String.format(Locale.UK, "%.2f m", it) })
        Text(text = stringResource(R.string.antenna_i), style = MaterialTheme.typography.bodyLarge)
        // Only the first antenna's counts are read; each count is turned into text, so zero shows
        // as 0 rather than a dash.
        StatusRow(R.string.gps, info?.mobileStation1Count?.gps?.toString())
        StatusRow(R.string.glonass, info?.mobileStation1Count?.glonass?.toString())
        StatusRow(R.string.beidou, info?.mobileStation1Count?.beidou?.toString())
    }
}

/**
 * One label and value row; the label column has a fixed width of 150 dp so values line up across
 * rows, and a null value shows as a dash.
 */
@Composable
private fun StatusRow(@StringRes label: Int, value: String?) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(text = stringResource(label), modifier = Modifier.width(150.dp), style = MaterialTheme.typography.bodyMedium)
        Text(text = value ?: "-", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Returns the holder's current value; when this is called during composition, the read subscribes
 * the caller to later changes.
 */
internal fun rtkUiStateOf(state: State<RtkUIState>): RtkUIState = state.value

/**
 * Reads the flag from a holder the caller keeps, so the flag outlives this call.
 */
internal fun isPasswordVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing to the holder makes every composable that reads it recompose.
 */
internal fun setPasswordVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/**
 * The streams of an external RTK receiver.
 */
enum class NtripType(@StringRes val labelRes: Int) {
    GGA24(R.string.rtk_stream_gga24),
    GGA600(R.string.rtk_stream_gga600),
    NTRIP(R.string.ntrip),
    RECEIVER_INTERNAL(R.string.rtk_positioning)
}

/**
 * The receiver section's title.
 */
@Composable
internal fun ScanForDevices(modifier: Modifier, model: RtkViewModel) {
    GroupTitle(modifier = modifier, text = stringResource(R.string.rtk_settings))
}

/**
 * The receiver the app is linked to: the aircraft's RTK module, in its mode.
 */
@Composable
internal fun DeviceList(modifier: Modifier, model: RtkViewModel) {
    // Delegated with by, so each new uiState recomposes this text with the current mode's label,
    // including the UNKNOWN label.
    val uiState by model.uiState.collectAsState()
    Text(text = stringResource(uiState.rtkUiMode.labelRes), modifier = modifier, style = MaterialTheme.typography.bodyLarge)
}

@Composable
internal fun ConnectedToBase(modifier: Modifier, model: RtkViewModel) {
    val uiState by model.uiState.collectAsState()
    // displayState is worked out from the whole RtkUIState on every read; a NotConnected state
    // that has details gets the reason appended after its text.
    Text(text = uiState.displayState.getText(LocalContext.current), modifier = modifier, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The satellites the receiver uses.
 */
@Composable
internal fun StreamGeneric(modifier: Modifier, model: RtkViewModel) {
    val uiState by model.uiState.collectAsState()
    // A null count, while no module is connected, prints the label followed by a dash; otherwise
    // it prints the number, such as 14.
    Text(text = "${stringResource(R.string.satellites)}: ${uiState.satelliteCount ?: "-"}", modifier = modifier)
}

/**
 * One stream with its start/stop [content], which is left out while [disabled].
 */
@Composable
internal fun StreamToggle(
    modifier: Modifier,
    model: RtkViewModel,
    type: NtripType,
    disabled: Boolean = false,
    content: @Composable () -> Unit
) {
    // The row and its title are drawn even while disabled; only the content slot depends on the
    // flag.
    CompactParameter(modifier = modifier.fillMaxWidth(), title = stringResource(type.labelRes)) {
        if (!disabled) content()
    }
}

/**
 * The app's typography around [content].
 */
@Composable
internal fun AppTypography(content: @Composable () -> Unit) {
    // Only the typography is replaced; colours and shapes stay those of the enclosing
    // MaterialTheme.
    MaterialTheme(typography = UgcsTypography, content = content)
}
