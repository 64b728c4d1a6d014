package com.dalrevo.companion.offline.route

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.rounded12
import com.dalrevo.companion.ui.screen.main.MainActivity
import com.dalrevo.companion.widgets.WidgetFocusRequester
import com.dalrevo.companion.widgets.map.WaypointSelectionController
import kotlin.math.roundToInt
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * The panel shown while the operator picks the upload's start waypoint on the map: arms the
 * [WaypointSelectionController] selection and renders either the on-map prompt or the
 * [ApproveWaypointCard]. Confirming hands the chosen waypoint to
 * [UploadPanelViewModel.onStartWaypointPicked] and returns to [MainActivity.OpenedPanel.Upload];
 * declining clears the selected waypoint; cancelling or backing out returns to the upload panel.
 */
@Composable
fun SelectStartWaypointOverlay(
    modifier: Modifier = Modifier,
    openedPanel: MutableState<MainActivity.OpenedPanel>,
    controller: WaypointSelectionController = koinInject(),
    model: UploadPanelViewModel = koinViewModel(),
    library: RouteLibrary = koinInject(),
    requester: WidgetFocusRequester = koinInject(),
) {
    val selection by controller.selection.collectAsState()
    val route by library.openedRoute.collectAsState()

    // Expand the map so the route is visible while picking and start the selection at the
    // resume waypoint; stop the selection on dispose.
    DisposableEffect(Unit) {
        requester.expandMap()
        // The key is Unit, so this runs once, and the start waypoint comes from the route as it
        // was at first composition. A later route change does not restart the selection.
        controller.start(model.breakpointWaypointNumber(route))
        onDispose {
            // This runs whenever the overlay leaves composition, whether by confirm, cancel, back
            // or the route being cleared, so the map selection never outlives this panel.
            controller.stop()
        }
    }

    // The route was cleared while picking: nothing left to pick a waypoint from, so return to
    // the main panel.
    LaunchedEffect(route) {
        // The route is gone, so this goes to Main rather than Upload.
        if (route == null) openedPanel.value = MainActivity.OpenedPanel.Main
    }
    // While the overlay is composed, back returns to the upload panel instead of reaching the
    // activity's default handling.
    BackHandler { backToUpload(openedPanel) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // No selection and a selection without a waypoint number both show the prompt.
        val waypointNumber = selection?.waypointNumber
        if (waypointNumber == null) {
            SelectWaypointPrompt(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 44.dp),
                onDismiss = { backToUpload(openedPanel) },
            )
        } else {
            // Declining clears only the chosen waypoint and keeps the selection running, so the
            // prompt comes back for another pick. Confirming records the pick before leaving the
            // panel. With no route, the altitude is null and the card omits it.
            ApproveWaypointCard(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp),
                waypointNumber = waypointNumber,
                altitudeAboveGroundMeters = route?.altitudeAboveGround(waypointNumber),
                onDecline = { controller.clearSelectedWaypoint() },
                onConfirm = {
                    model.onStartWaypointPicked(waypointNumber)
                    backToUpload(openedPanel)
                },
            )
        }
    }
}

/**
 * Cancel, back and confirm all share this exit.
 */
private fun backToUpload(openedPanel: MutableState<MainActivity.OpenedPanel>) {
    openedPanel.value = MainActivity.OpenedPanel.Upload
}

/** The "pick a waypoint on the map" prompt. */
@Composable
private fun SelectWaypointPrompt(
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
) {
    // At 0.9 alpha, the map stays faintly visible behind the prompt.
    Row(
        modifier = modifier
            .background(
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                shape = rounded12,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(R.string.select_start_waypoint_on_map),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(onClick = onDismiss) {
            Text(stringResource(R.string.cancel))
        }
    }
}

/**
 * The "Start upload from waypoint N?" confirmation card, with the waypoint's altitude above
 * ground when it is known.
 */
@Composable
private fun ApproveWaypointCard(
    modifier: Modifier = Modifier,
    waypointNumber: Int,
    altitudeAboveGroundMeters: Double?,
    onDecline: () -> Unit,
    onConfirm: () -> Unit,
) {
    Card(
        modifier = modifier,
        shape = rounded12,
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The altitude line below rounds to whole meters, so 42.6 shows as 43 and 42.4 as
                // 42.
                Text(
                    text = stringResource(R.string.upload_from_waypoint_question, waypointNumber),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Shown only when the route knows the waypoint's altitude above ground.
                altitudeAboveGroundMeters?.let { altitude ->
                    Text(
                        text = stringResource(
                            R.string.waypoint_altitude_agl,
                            altitude.roundToInt(),
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            OutlinedButton(onClick = onDecline) {
                Text(stringResource(R.string.decline))
            }
            Button(onClick = onConfirm) {
                Text(stringResource(R.string.approve))
            }
        }
    }
}
