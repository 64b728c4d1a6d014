/*
 * Shows route control buttons on the main screen that change with the route's progress: opened,
 * uploaded, executing and paused. RouteControlButtons collects the aircraft connection and button
 * state flows from RouteControlButtonsViewModel and picks a pair of buttons for each state. Each
 * pair is a small SupportRouteButton and a larger PrimaryRouteButton, and both give a short
 * vibration before running their click action. Start, stop and resume are handed to
 * ConfirmationDialogViewModel as callbacks inside a CommandConfirmation, while cancel and pause
 * launch straight away in a coroutine tied to this composable. Upload closes the current dialog
 * and switches the caller-owned openedPanel state to the upload panel.
 */
package com.dalrevo.companion.ui.screen.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.offline.route.RouteLibrary
import com.dalrevo.companion.ui.components.Vibrator
import com.dalrevo.companion.ui.components.dialog.DialogController
import com.dalrevo.companion.ui.components.theme.extendedFabBackground
import com.dalrevo.companion.ui.components.theme.extendedFabContent
import com.dalrevo.companion.ui.components.theme.rounded16
import com.dalrevo.companion.ui.components.theme.supportFabBackground
import com.dalrevo.companion.ui.components.theme.supportFabContent
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

@Composable
fun RouteControlButtons(
    modifier: Modifier = Modifier,
    openedPanel: MutableState<MainActivity.OpenedPanel>,
    routeModel: RouteControlButtonsViewModel = koinViewModel(),
    confirmationModel: ConfirmationDialogViewModel = viewModel()
) {
    // Injected before the connection check, but only the Upload click uses it.
    val dialogController = koinInject<DialogController>()

    // Starts as false, so nothing is drawn until the flow reports a connected aircraft.
    val aircraftConnected by routeModel.aircraftConnected.collectAsState(false)
    // Returning here drops the whole Row, not just its buttons, and skips every call below while
    // disconnected.
    if (!aircraftConnected) return

    val routeLibrary = koinInject<RouteLibrary>()
    // The initial NoOpenedRoute keeps the row empty until the view model's first emission arrives.
    val buttonsState by routeModel.buttonsState.collectAsState(
        RouteControlButtonsViewModel.RouteControlButtonsState.NoOpenedRoute
    )

    // Coroutines launched here are cancelled when this composable leaves the composition,
    // including any cancel or pause still running.
    val coroutineScope = rememberCoroutineScope()

    // These local functions are passed as references (::startRouteConfirmed and the others) into
    // CommandConfirmation, which the confirmation model receives instead of calling the view model
    // directly.
    fun startRouteConfirmed() {
        routeModel.startRoute()
    }

    fun stopRouteConfirmed() {
        routeModel.stopRoute()
    }

    fun resumeRouteConfirmed() {
        routeModel.resumeRoute()
    }

    // Calls the same stopRoute as stopRouteConfirmed and is used from the paused state's Stop
    // confirmation.
    fun stopPausedRouteConfirmed() {
        routeModel.stopRoute()
    }

    // This and pauseRoute are suspend functions, so the click handlers must wrap them in
    // coroutineScope.launch.
    suspend fun cancelUploadedRoute() {
        routeModel.cancelUploadedRoute()
    }

    suspend fun pauseRoute() {
        routeModel.pauseRoute()
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
    ) {
        // Copied into a local val because a delegated property cannot be smart-cast, and the
        // is-branches below need the cast.
        val state = buttonsState
        when (state) {
            RouteControlButtonsViewModel.RouteControlButtonsState.NoOpenedRoute -> {
                // empty row
            }

            is RouteControlButtonsViewModel.RouteControlButtonsState.RouteOpened -> {
                // Uses the default Done icon and closes the route through RouteLibrary at once,
                // with no confirmation.
                SupportRouteButton(
                    onClick = { routeLibrary.closeRoute() }
                )
                // Closes any open dialog first, then writes Upload into openedPanel so the caller
                // can show the upload panel.
                PrimaryRouteButton(
                    text = { Text("Upload") },
                    icon = { Icon(imageVector = Icons.Default.Done, contentDescription = null) },
                    onClick = {
                        dialogController.close()
                        openedPanel.value = MainActivity.OpenedPanel.Upload
                    }
                )
            }

            is RouteControlButtonsViewModel.RouteControlButtonsState.RouteUploaded -> {
                // Cancelling an uploaded route skips confirmation and runs in the composable's
                // scope, so it stops if the row leaves composition.
                SupportRouteButton(
                    content = { Icon(imageVector = Icons.Default.Delete, contentDescription = null) },
                    onClick = {
                        coroutineScope.launch { cancelUploadedRoute() }
                    }
                )

                // Start only queues a confirmation; startRoute runs through the callback it
                // carries.
                PrimaryRouteButton(
                    text = { Text("Start") },
                    icon = { Icon(imageVector = Icons.Default.Done, contentDescription = null) },
                    onClick = {
                        confirmationModel.showConfirmation(
                            CommandConfirmation.Start(::startRouteConfirmed)
                        )
                    }
                )
            }

            is RouteControlButtonsViewModel.RouteControlButtonsState.ExecutingRoute -> {
                // Stopping a running route asks for confirmation, unlike Pause next to it, which
                // launches immediately.
                SupportRouteButton(
                    content = { Icon(imageVector = Icons.Default.Close, contentDescription = null) },
                    onClick = {
                        confirmationModel.showConfirmation(
                            CommandConfirmation.Stop(::stopRouteConfirmed)
                        )
                    }
                )

                PrimaryRouteButton(
                    text = { Text("Pause") },
                    icon = { Icon(imageVector = Icons.Default.Done, contentDescription = null) },
                    onClick = {
                        coroutineScope.launch { pauseRoute() }
                    }
                )
            }

            is RouteControlButtonsViewModel.RouteControlButtonsState.RoutePaused -> {
                // The paused state also offers Stop behind a confirmation, using its own callback
                // that ends in stopRoute.
                SupportRouteButton(
                    content = { Icon(imageVector = Icons.Default.Close, contentDescription = null) },
                    onClick = {
                        confirmationModel.showConfirmation(
                            CommandConfirmation.Stop(::stopPausedRouteConfirmed)
                        )
                    }
                )
                // Resume goes through a confirmation, so resumeRoute runs through the
                // CommandConfirmation.Resume callback.
                PrimaryRouteButton(
                    text = { Text("Resume") },
                    icon = { Icon(imageVector = Icons.Default.Done, contentDescription = null) },
                    onClick = {
                        confirmationModel.showConfirmation(
                            CommandConfirmation.Resume(::resumeRouteConfirmed)
                        )
                    }
                )
            }
        }
    }
}

/**
 * Draws a 40 dp icon button on a rounded16 background in the support colours, with a Done icon
 * unless other content is given.
 */
@Composable
private fun SupportRouteButton(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = { Icon(Icons.Default.Done, contentDescription = null) },
    onClick: () -> Unit
) {
    // Vibrates before calling onClick, so even clicks whose action is later confirmed or cancelled
    // give feedback.
    val vibrator = koinInject<Vibrator>()
    IconButton(
        onClick = {
            vibrator.vibrate(Vibrator.Duration.Short)
            onClick()
        },
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = supportFabContent,
        ),
        modifier = modifier
            .background(color = supportFabBackground, shape = rounded16)
            .size(40.dp)
    ) {
        // Whatever the caller passes is drawn inside the button, for example Delete or Close.
        content()
    }
}

@Composable
private fun PrimaryRouteButton(
    modifier: Modifier = Modifier,
    text: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    onClick: () -> Unit
) {
    val vibrator = koinInject<Vibrator>()
    // Only the resting elevation is set to 2 dp; the other elevation states keep their defaults.
    val elevation = FloatingActionButtonDefaults.elevation(
        defaultElevation = 2.dp,
    )

    // The clip to rounded16 comes before the fixed 56 dp height, and the container and content
    // colours come from the theme's extended FAB colours.
    ExtendedFloatingActionButton(
        onClick = {
            vibrator.vibrate(Vibrator.Duration.Short)
            onClick()
        },
        icon = { icon() },
        text = { text() },
        containerColor = extendedFabBackground,
        contentColor = extendedFabContent,
        elevation = elevation,
        modifier = modifier
            .clip(shape = rounded16)
            .height(56.dp)
    )
}
