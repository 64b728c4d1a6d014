/*
 * Lays out the main screen and draws the bodies of its dialogs and overlays. onCreateContent
 * stacks everything in one Box, where later children draw over earlier ones: the activity's
 * widgets, a column with the top bar and the screen's overlays, the menu, then the dialog hosts.
 * The shared panelState decides which side panel, overlay or menu is shown. The back handler and
 * the close callbacks set it back to Main, and the top bar, route buttons, menu and start-waypoint
 * overlay are handed it too. The other functions draw single dialog bodies or overlays from the
 * state or flows passed to them.
 */
package com.dalrevo.companion.ui.screen.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleCoroutineScope
import com.dalrevo.companion.R
import com.dalrevo.companion.offline.route.MissionRouteLibraryPanel
import com.dalrevo.companion.offline.route.SelectStartWaypointOverlay
import com.dalrevo.companion.offline.route.UploadPanel
import com.dalrevo.companion.ui.components.dialog.DialogController
import com.dalrevo.companion.ui.components.dialog.DialogHost
import com.dalrevo.companion.ui.components.dialog.DialogType
import com.dalrevo.companion.ui.components.dialog.ShowDialog
import com.dalrevo.companion.ui.components.theme.alertCritical
import com.dalrevo.companion.ui.components.theme.alertWarning
import com.dalrevo.companion.ui.screen.SkyhubLostControlDialog
import com.dalrevo.companion.ui.screen.menu.Menu
import com.dalrevo.companion.ui.screen.SkyhubLostControlDialogViewModel
import com.dalrevo.companion.ui.screen.common.NotificationList
import com.dalrevo.companion.ui.screen.common.TelemetryValuesBar
import com.dalrevo.companion.ui.screen.topbar.TopBar
import com.dalrevo.companion.widgets.obstacle.ObstacleHorizontalSensorWidget
import com.dalrevo.facade.settings.ExperimentalFeatures
import com.dalrevo.facade.vehicle.Health
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * What the remote controller's custom buttons do: [receiver] runs whenever the controller or its
 * flags change; no screen handles the buttons, so it does nothing.
 */
object RcCommands {
    val receiver: () -> Unit = {}
}

/**
 * The main screen: the widgets under the top bar, the aircraft's status, notifications, control
 * buttons and telemetry values, and the dialogs over them. A panel other than Main goes back to
 * Main on back.
 */
@Composable
fun onCreateContent(
    activity: MainActivity,
    panelState: MutableState<MainActivity.OpenedPanel>,
    experimentalFeatures: Flow<ExperimentalFeatures?>,
    tiltAngleY: MutableFloatState,
    tiltAngleX: MutableFloatState,
) {
    // Enabled only away from Main; on Main the back press falls through to the next back callback,
    // such as the activity's default.
    BackHandler(enabled = panelState.value != MainActivity.OpenedPanel.Main) {
        panelState.value = MainActivity.OpenedPanel.Main
    }

    // Children draw in order, so the dialogs at the end appear above the menu, panels and widgets.
    Box(modifier = Modifier.fillMaxSize()) {
        // The widgets fill the whole screen behind the top bar and everything else.
        activity.Widgets(Modifier.fillMaxSize())

        Column(modifier = Modifier.fillMaxSize()) {
            // The top bar gets the shared panel state itself, not a copy of its value.
            TopBar(modifier = Modifier, openedPanel = panelState)

            // This box takes the space under the top bar, and each overlay is pinned to its own
            // edge or corner of it.
            Box(modifier = Modifier.fillMaxSize()) {
                activity.AircraftStatusBar(Modifier.align(Alignment.TopStart))
                NotificationList(Modifier.align(Alignment.TopEnd).padding(top = 8.dp))
                AircraftControlButtons(Modifier.align(Alignment.CenterEnd).padding(8.dp))
                TelemetryValuesBar(Modifier.align(Alignment.BottomCenter))
                RouteControlButtons(Modifier.align(Alignment.BottomEnd).padding(16.dp), openedPanel = panelState)
                // Drawn before the panels, so an open panel covers the confirmation dialog.
                ConfirmationDialog(Modifier.align(Alignment.Center))
                // Setting Main makes the when below match no panel, so the panel leaves
                // composition on the next recomposition.
                val closePanel = { panelState.value = MainActivity.OpenedPanel.Main }
                // Main, Menu and any other value draw nothing here; the menu is drawn outside this
                // column.
                when (panelState.value) {
                    // The route library takes the full height and 60% of the width at the top
                    // right.
                    MainActivity.OpenedPanel.MissionRouteLibrary ->
                        MissionRouteLibraryPanel(Modifier.align(Alignment.TopEnd).fillMaxHeight().fillMaxWidth(0.6f), onClose = closePanel)
                    // Choosing a start waypoint swaps this panel for the SelectStartWaypoint
                    // overlay, which receives panelState itself.
                    MainActivity.OpenedPanel.Upload -> UploadPanel(
                        Modifier.align(Alignment.TopEnd).fillMaxHeight().width(420.dp),
                        onClose = closePanel,
                        onSelectStartWaypoint = { panelState.value = MainActivity.OpenedPanel.SelectStartWaypoint }
                    )
                    MainActivity.OpenedPanel.SelectStartWaypoint -> SelectStartWaypointOverlay(Modifier.fillMaxSize(), openedPanel = panelState)
                    else -> {}
                }
            }
        }
        // Placed in the outer box after the column, so the menu also covers the top bar.
        if (panelState.value == MainActivity.OpenedPanel.Menu) {
            Menu(openedPanel = panelState)
        }

        DialogHost()
        activity.AuthorizationDialog()
        activity.SkyhubLostControlWarning()
        activity.UploadMissionDialog()
    }
}

/**
 * Opens the dialog with the aircraft's health reports: title, description and level of each.
 */
@Composable
fun ShowHealthDetailDialog(controller: DialogController, health: Flow<List<Health.Information>?>) {
    ShowDialog(controller, DialogType.HealthDetails) { dialogModifier ->
        val information by health.collectAsState(emptyList())
        // The dialog's own modifier comes first, then the fixed 450dp width.
        Card(modifier = dialogModifier.width(450.dp)) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.aircraft_health), style = MaterialTheme.typography.titleMedium)
                // The flow may emit null, and orEmpty then leaves just the title and the Close
                // button.
                information.orEmpty().forEach { item ->
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.bodyLarge,
                        color = when (item.level) {
                            // The when has no else, so every Health.Level needs a branch here for
                            // this to compile.
                            Health.Level.Critical -> alertCritical
                            Health.Level.Warning -> alertWarning
                            Health.Level.Normal -> MaterialTheme.colorScheme.onSurface
                        }
                    )
                    Text(text = item.description, style = MaterialTheme.typography.bodyMedium)
                }
                TextButton(modifier = Modifier.align(Alignment.End), onClick = { controller.hideDialog() }) {
                    Text(stringResource(R.string.close))
                }
            }
        }
    }
}

/**
 * Shown while the remote controller warns of an obstacle: the warning over the screen and the
 * horizontal obstacle sensors around the aircraft.
 */
@Composable
fun ObstacleSensorWidgets(modifier: Modifier) {
    // Children default to top center, which places the warning text; the sensor widget overrides
    // this to the center.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Padding before the background is a 48dp margin above the red box; padding after it is
        // the 8dp inset around the text.
        Text(
            text = stringResource(R.string.obstacle_avoidance),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 48.dp).background(alertCritical).padding(8.dp)
        )
        ObstacleHorizontalSensorWidget(Modifier.align(Alignment.Center))
    }
}

/** The body of the route upload dialog: progress bar and percent. */
@Composable
fun uploadMissionProgressContent(uploadState: MissionUploadingState.Uploading) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.uploading))
        // The lambda form lets the bar read progress when it draws rather than at composition.
        LinearProgressIndicator(progress = { uploadState.progress }, modifier = Modifier.fillMaxWidth())
        // Scales the fraction to a percent: 0.427 becomes 42.7, and toInt truncates it to 42%.
        Text("${(uploadState.progress * 100).toInt()}%")
    }
}

/** The Skyhub lost-control warning, its buttons run on [lifecycleScope]. */
@Composable
fun skyhubLostControlContent(model: SkyhubLostControlDialogViewModel, lifecycleScope: LifecycleCoroutineScope) {
    // Each button launches its suspend command on lifecycleScope, which is cancelled when the
    // lifecycle is destroyed, cutting off a command still running.
    SkyhubLostControlDialog(
        onManualControl = { lifecycleScope.launch { model.manualControl() } },
        onReturnToHome = { lifecycleScope.launch { model.returnToHome() } },
    )
}
