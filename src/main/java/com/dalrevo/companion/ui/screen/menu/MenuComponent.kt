/*
 * Builds the settings screen: a top bar with a close icon, a scrolling navigation rail of the
 * available MenuPanel entries, and a NavHost that swaps in each panel's page. Menu collects
 * MenuViewModel's state and owns one NavHostController. Picking a rail item first records the
 * panel in the view model, then navigates to its route, so both move together. Menu also creates
 * the visibility state for the restart dialog and the obstacle-avoidance editor, hands it down to
 * the pages that open them, and draws those dialogs itself. Closing the screen only writes Main
 * into the shared openedPanel state.
 */
package com.dalrevo.companion.ui.screen.menu

import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.dalrevo.companion.R
import com.dalrevo.companion.ui.screen.main.MainActivity
import com.dalrevo.companion.ui.screen.menu.rtk.NtripSettingsDialog
import com.dalrevo.companion.ui.screen.menu.rtk.RtkMenu
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.companion.ui.viewmodels.AudioSettingsViewModel
import com.dalrevo.companion.ui.viewmodels.RtkViewModel

import timber.log.Timber

import org.koin.androidx.compose.koinViewModel

/**
 * Entry point of the settings UI. openedPanel is only written, never read, and only by TopBar. The
 * view models default to a viewModel() instance and Koin instances, so callers may pass their own.
 */
@Composable
fun Menu(
    modifier: Modifier = Modifier,
    openedPanel: MutableState<MainActivity.OpenedPanel>,
    viewModel: MenuViewModel = viewModel(),
    aircraftSettingsViewModel: AircraftSettingsViewModel = koinViewModel(),
    rtkViewModel: RtkViewModel = koinViewModel(),
    audioSettingsViewModel: AudioSettingsViewModel = koinViewModel()
) {
    // uiState is collected as Compose state, so each new MenuState recomposes Menu and reruns the
    // debug log below.
    val uiState by viewModel.uiState.collectAsState()
    // Only entries whose isAvailable is true get a rail item. MenuContent still registers a
    // destination for every route it lists.
    val menuItems = MenuPanel.entries.filter { it.isAvailable }
    // The controller is remembered here and shared by the rail, which navigates, and MenuContent,
    // which hosts the NavHost, so both act on one back stack.
    val navController = rememberNavController()
    // The current back stack entry is observed as state, so navigation recomposes Menu and
    // refreshes each rail item's selected flag.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = backStackEntry?.destination
    // The selected panel from the view model decides which rail icon is drawn highlighted and
    // which route NavHost starts on.
    val selectedMenuPanel = uiState.selectedMenuPanel
    // RtkMenu receives this flag and can set it to true. RestartAircraftDialog reads it and clears
    // it. remember keeps the value across recompositions.
    var isRestartAircraftDialogVisible = remember { mutableStateOf(false) }
    // Holds the orientation whose avoidance distance is being edited. Null means no editor.
    // DroneSettingsMenu receives it so it can open the editor by setting an orientation.
    val changeObstacleAvoidanceDistanceDialogVisible =
        remember { mutableStateOf<AircraftSettingsViewModel.AvoidanceOrientation?>(null) }

    Timber.d("Menu recomposed with selected page: $selectedMenuPanel")

    Surface(
        modifier = modifier
            .fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Receives the same MenuViewModel instance that the live-stream settings page uses.
        LiveStreamSettingsPreferencesComponent(
            viewModel = viewModel
        )
        Column {
            // TopBar gets the shared panel state so its close icon can switch the activity back to
            // Main.
            TopBar(openedPanel)

            Row {
                // On a tap the view model is updated before navigate runs. For example, tapping
                // Audio stores Audio as the selected panel and then pushes Audio.route.
                MenuNavigationRail(
                    selectedPage = selectedMenuPanel.route,
                    onPageSelected = { panel ->
                        viewModel.showMenu(panel)
                        navController.navigate(panel.route)
                    },
                    currentDestination = currentDestination,
                    panels = menuItems
                )
                MenuContent(
                    navController = navController,
                    menuUiState = uiState,
                    menuViewModel = viewModel,
                    rtkViewModel = rtkViewModel,
                    restartAircraftDialog = isRestartAircraftDialogVisible,
                    orientationStateDialog = changeObstacleAvoidanceDistanceDialogVisible,
                    audioSettingsViewModel = audioSettingsViewModel
                )
            }
        }
    }

    // The dialogs and their state live at Menu level, outside the NavHost. Switching pages
    // therefore does not dispose an open dialog.
    NtripSettingsDialog(rtkViewModel)

    RestartAircraftDialog(isRestartAircraftDialogVisible)

    // The editor is composed only while an orientation is set. It receives the same state holder
    // that DroneSettingsMenu wrote to.
    if (changeObstacleAvoidanceDistanceDialogVisible.value != null) {
        ChangeObstacleAvoidanceDistance(
            menuViewModel = viewModel,
            aircraftSettingsViewModel = aircraftSettingsViewModel,
            orientationState = changeObstacleAvoidanceDistanceDialogVisible
        )
    }
}

/**
 * SpaceBetween pushes the title to the start edge and the close icon to the end edge of the
 * full-width row.
 */
@Composable
fun TopBar(openedPanel: MutableState<MainActivity.OpenedPanel>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(
                start = 24.dp,
                top = 12.dp,
                end = 12.dp,
                bottom = 16.dp
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.settings),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface
        )

        // The icon box is 40 dp, and 8 dp of padding leaves a 24 dp glyph. Because clickable comes
        // after padding, only that inner 24 by 24 dp area reacts to taps.
        Icon(
            painter = painterResource(R.drawable.close_settings),
            modifier = Modifier
                .width(40.dp)
                .height(40.dp)
                .padding(8.dp)
                .clickable {
                    openedPanel.value = MainActivity.OpenedPanel.Main
                },
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}

/**
 * Two inputs decide selection. currentDestination feeds NavigationRailItem's selected flag.
 * selectedPage, a route string from view model state, decides which icon is drawn highlighted. The
 * rail is 100 dp wide with 24 and 20 dp of horizontal padding, which leaves 56 dp for the items.
 */
@Composable
fun MenuNavigationRail(
    selectedPage: String,
    onPageSelected: (MenuPanel) -> Unit,
    currentDestination: NavDestination?,
    panels: List<MenuPanel>
) {
    NavigationRail(
        modifier = Modifier
            .width(100.dp)
            .background(MaterialTheme.colorScheme.background)
            .padding(
                start = 24.dp,
                top = 5.dp,
                end = 20.dp,
                bottom = 5.dp
            ),
        containerColor = MaterialTheme.colorScheme.background,
        content = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The column scrolls vertically, so a long list of panels stays reachable on short
                // screens.
                panels.forEach { screen ->
                    // A panel is selected when its route is anywhere in the current destination's hierarchy
                    val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
                    NavigationRailItem(
                        icon = {
                            val isSelected = selectedPage == screen.route
                            when (screen) {
                                // The RTK panel draws its own icon through RtkMenuIcon, which is
                                // given both the selection flag and the selected route.
                                MenuPanel.RTK -> {
                                    RtkMenuIcon(
                                        isSelected = isSelected,
                                        selectedPage = selectedPage
                                    )
                                }

                                else -> {
                                    // A selected icon gets a 42 dp box with a soft shadow and an
                                    // onSurface rounded fill, and the icon is tinted with the
                                    // background colour. Colours invert this way for the active
                                    // page. An unselected icon uses a plain Modifier and an
                                    // onSurface tint.
                                    Box(
                                        modifier = Modifier
                                            .size(42.dp)
                                            .then(
                                                if (isSelected) Modifier
                                                    .shadow(
                                                        elevation = 4.dp,
                                                        shape = RoundedCornerShape(8.dp),
                                                        ambientColor = Color.Black.copy(alpha = 0.25f),
                                                        spotColor = Color.Black.copy(alpha = 0.25f),
                                                    )
                                                    .background(
                                                        color = MaterialTheme.colorScheme.onSurface,
                                                        shape = RoundedCornerShape(8.dp),
                                                    )
                                                else Modifier
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(
                                            painter = painterResource(screen.icon),
                                            contentDescription = null,
                                            tint = if (isSelected) {
                                                MaterialTheme.colorScheme.background
                                            } else {
                                                MaterialTheme.colorScheme.onSurface
                                            }
                                        )
                                    }
                                }
                            }
                        },
                        selected = selected,
                        onClick = { onPageSelected(screen) },
                        colors = NavigationRailItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.onSurface,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurface,
                            indicatorColor = MaterialTheme.colorScheme.background,
                            selectedTextColor = MaterialTheme.colorScheme.onSurface,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurface
                        )
                    )
                }
            }
        }
    )
}

/**
 * Hosts one destination per panel route. Each destination receives only the view models or dialog
 * states its page needs.
 */
@Composable
fun MenuContent(
    navController: NavHostController,
    menuUiState: MenuState,
    menuViewModel: MenuViewModel,
    rtkViewModel: RtkViewModel,
    restartAircraftDialog: MutableState<Boolean>,
    orientationStateDialog: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
    audioSettingsViewModel: AudioSettingsViewModel
) {
    // Starting on the view model's selected panel makes the first page match the highlighted rail
    // icon. Pages fade in over 100 ms and leave with no exit animation.
    NavHost(
        navController = navController,
        startDestination = menuUiState.selectedMenuPanel.route,
        enterTransition = { fadeIn(tween(100)) },
        exitTransition = { ExitTransition.None }
    ) {
        // The RTK page gets the restart-dialog flag so it can raise the dialog that Menu draws.
        composable(MenuPanel.RTK.route) {
            RtkMenu(
                rtkViewModel = rtkViewModel,
                menuViewModel = menuViewModel,
                restartAircraftDialog = restartAircraftDialog
            )
        }
        // The drone page gets the orientation state. Setting an orientation there makes Menu
        // compose the avoidance-distance editor.
        composable(MenuPanel.DronePrefs.route) {
            DroneSettingsMenu(
                orientationDistanceEditDialog = orientationStateDialog
            )
        }
        composable(MenuPanel.Audio.route) {
            AudioSettingsPage(audioSettingsViewModel)
        }
        composable(MenuPanel.LiveStreamPrefs.route) {
            LiveStreamSettings(
                menuViewModel = menuViewModel
            )
        }
        composable(MenuPanel.OtherPrefs.route) {
            OtherSettingsUiComponents(menuViewModel)
        }
        composable(MenuPanel.About.route) {
            AboutComponent()
        }
    }
}

/**
 * Draws nothing while the flag is false. Dismissing the dialog and pressing the button both just
 * reset the flag to false. The text shown is the only mention of a restart here.
 */
@Composable
private fun RestartAircraftDialog(
    restartAircraftDialog: MutableState<Boolean>
) {
    if (restartAircraftDialog.value) {
        AlertDialog(
            onDismissRequest = {
                restartAircraftDialog.value = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        restartAircraftDialog.value = false
                    }
                ) {
                    Text("Close")
                }
            },
            text = {
                Text("Remotely restart Vigilance system")
            }
        )
    }
}
