/*
 * UploadPanel draws the panel from three flows: the opened route from the library, and the UI
 * state and warnings from UploadPanelViewModel. Both text fields keep the raw typed text in local
 * state and pass only its parsed value to the model, so the model holds null while the text is not
 * a number. The radio rows, the map button and Upload only call the model or the caller's
 * callbacks, and the panel redraws when the new state arrives. StartOptionRow draws one selectable
 * start option.
 */
package com.dalrevo.companion.offline.route

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.commands.StartOption
import com.dalrevo.companion.ui.components.theme.alertWarning
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * The upload panel of the opened route: the takeoff point altitude correction, where the route
 * starts (its first waypoint, where its last run broke off, or a waypoint given by number or
 * picked on the map), the warnings, and Upload. Closes once the route is uploaded, or when no
 * route is opened.
 */
@Composable
fun UploadPanel(
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    onSelectStartWaypoint: () -> Unit,
    model: UploadPanelViewModel = koinViewModel(),
    library: RouteLibrary = koinInject(),
) {
    val opened by library.openedRoute.collectAsState()
    val state by model.uiState.collectAsState()
    val warnings by model.warnings.collectAsState()
    // Copied to a local because a delegated property cannot be smart-cast, so the null check below
    // can type route as non-null.
    val route = opened
    if (route == null) {
        // Keyed on Unit, so onClose runs once, after composition and not during it. The early
        // return draws nothing while no route is open.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // Registered only while a route is open, so Back closes the panel while it is shown.
    BackHandler(onBack = onClose)

    // Saved across recreation and read from the state only at first composition. Keeping the raw
    // text lets input such as "-" stay in the field while the model holds null, which marks the
    // field as an error and disables Upload.
    val correctionText = rememberSaveable { mutableStateOf(state.takeoffPointAltitudeCorrection?.toString().orEmpty()) }
    // Not saved, so it is rebuilt from state.startWp when the panel is recreated.
    val waypointText = remember { mutableStateOf(state.startWp?.toString().orEmpty()) }
    // A waypoint picked on the map replaces the typed number.
    LaunchedEffect(state.startWp) {
        // Rewrites the text only when it parses to a different number. Typing "05" (5) stays as
        // typed, and "abc" with startWp null stays too, but a pick of 7 replaces "3" with "7".
        if (waypointText.value.toIntOrNull() != state.startWp) waypointText.value = state.startWp?.toString().orEmpty()
    }
    // Null when the library has no breakpoint for this route, which disables the breakpoint option
    // below.
    val breakpoint = model.breakpointWaypointNumber(route)
    // Null is never in the range. Example: a route with 4 Move actions accepts 1 to 4, so 0, 5 or
    // an empty field make the number invalid. This blocks Upload only when the waypoint option is
    // chosen.
    val waypointValid = state.startWp in 1..model.waypointCount(route)

    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.upload_route_to_aircraft),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
            }
        }
        Text(route.route.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)

        // Each edit sends the parsed value to the model, and the field shows an error exactly
        // while that value is null.
        OutlinedTextField(
            value = correctionText.value,
            onValueChange = {
                correctionText.value = it
                model.setTakeoffPointAltitudeCorrection(it.toDoubleOrNull())
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.takeoff_point_altitude_correction)) },
            suffix = { Text(stringResource(R.string.meter)) },
            supportingText = { Text(stringResource(R.string.takeoff_point_altitude_correction_description)) },
            isError = state.takeoffPointAltitudeCorrection == null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )

        Text(stringResource(R.string.continuation_option), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelLarge)
        // The selection comes from state.startFromOption; a click only asks the model to change
        // it.
        StartOptionRow(R.string.start_from_beginning_option, state.startFromOption == StartOption.First) {
            model.setStartOption(StartOption.First)
        }
        StartOptionRow(R.string.continue_from_breakpoint_option, state.startFromOption == StartOption.Breakpoint, enabled = breakpoint != null) {
            model.setStartOption(StartOption.Breakpoint)
        }
        StartOptionRow(R.string.start_from_waypoint_option, state.startFromOption == StartOption.Waypoint) {
            model.setStartOption(StartOption.Waypoint)
        }
        // Switching to another option hides the field but keeps startWp in the state and the typed
        // text in memory, so the field comes back filled.
        if (state.startFromOption == StartOption.Waypoint) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = waypointText.value,
                    onValueChange = {
                        waypointText.value = it
                        model.setStartWaypoint(it.toIntOrNull())
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.start_waypoint_number)) },
                    supportingText = if (waypointValid) null else ({ Text(stringResource(R.string.invalid_start_waypoint_number)) }),
                    isError = !waypointValid,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Picking is left to the caller. A number that reaches state.startWp shows up here
                // through the effect above.
                TextButton(onClick = onSelectStartWaypoint) {
                    Text(stringResource(R.string.select_on_map))
                }
            }
        }

        warnings.forEach { warning ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.Warning, contentDescription = stringResource(R.string.warning), tint = alertWarning)
                Text(warning.message, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Set by a failed upload and cleared when the next upload starts.
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        // Enabled only when no upload is running, the correction parses, and, for the waypoint
        // option, the number is valid. For example, the waypoint option with "0" keeps it
        // disabled. onClose runs after a successful upload.
        Button(
            onClick = { model.upload(onUploaded = onClose) },
            enabled = !state.isUploading && state.takeoffPointAltitudeCorrection != null &&
                (state.startFromOption != StartOption.Waypoint || waypointValid),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(if (state.isUploading) R.string.uploading else R.string.upload))
        }
    }
}

/**
 * The whole row is the click target and carries the radio role, so the RadioButton has no onClick
 * of its own and each click is handled once. The label is dimmed to 38% opacity when the row is
 * disabled.
 */
@Composable
private fun StartOptionRow(label: Int, selected: Boolean, enabled: Boolean = true, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(
            stringResource(label),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.38f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
