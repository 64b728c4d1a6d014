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

// RTK menu screen: lays out the status, mode, positioning, accuracy and NTRIP sections
// inside a scrollable scaffold.
@Composable
fun RtkMenu(
    rtkViewModel: RtkViewModel,
    menuViewModel: MenuViewModel = viewModel(),
    restartAircraftDialog: MutableState<Boolean>
) {
    // Collected as Compose state so each new uiState emission recomposes the screen; the
    // rtkConnected and rtkUiMode checks below read it to show or hide the positioning, accuracy
    // and NTRIP sections.
    val rtkUiState by rtkViewModel.uiState.collectAsState()
    // Read from MaterialTheme during composition, so the color follows the current color scheme.
    val backgroundColor: Color = MaterialTheme.colorScheme.background
    // One background modifier is reused by the column, the sections and the dividers, so they all
    // paint the same theme color. Sections chain their padding after it with then().
    val backgroundModifier: Modifier = Modifier.background(backgroundColor)
    // Shared by every section. There is no start inset and 16 dp at the end, plus 12 dp above and
    // below, so two stacked sections sit 24 dp apart around their divider.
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
                    rtkViewModel = rtkViewModel
                )

                // Divider between RTK Status and RTK Mode sections
                HorizontalDivider(
                    modifier = backgroundModifier.fillMaxWidth()
                )

                // RTK Mode Section
                RtkMode(
                    // Apply any modifiers such as padding for correct layout spacing
                    modifier = backgroundModifier.then(paddingModifier),
                    rtkViewModel = rtkViewModel,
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
                        rtkViewModel = rtkViewModel,
                        menuViewModel = menuViewModel
                    )

                    // Divider between RTK Positioning and RTK Accuracy sections
                    HorizontalDivider(
                        modifier = backgroundModifier.fillMaxWidth()
                    )

                    // RTK Accuracy Section
                    RtkMaintainAccuracy(
                        modifier = backgroundModifier.then(paddingModifier),
                        rtkViewModel = rtkViewModel,
                        menuViewModel = menuViewModel
                    )

                    // Divider between RTK Accuracy and other settings like NTRIP
                    HorizontalDivider(
                        modifier = backgroundModifier.fillMaxWidth()
                    )

                    // NTRIP Settings Section
                    // Shown only while NTRIP mode is active
                    if (rtkUiState.rtkUiMode == RtkUiMode.NTRIP) {
                        // Nested inside the outer check, so NTRIP settings appear only when an RTK
                        // device is connected and the mode is exactly NTRIP.
                        NtripSettings(
                            // Apply layout modifiers (such as padding) to keep consistent UI alignment
                            modifier = backgroundModifier.then(paddingModifier),
                            rtkViewModel = rtkViewModel
                        )

                        // Gets the padding alone, without backgroundModifier, so this modifier
                        // paints no theme background behind the table.
                        RtkStatusTable(
                            modifier = paddingModifier
                        )
                    }
                }
            }
        }
    )
}
