package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.state.LogLevel
import com.dalrevo.companion.ui.viewmodels.OtherSettingsViewModel
import timber.log.Timber

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogLevelSettings(
    modifier: Modifier = Modifier,
    menuViewModel: MenuViewModel,
    otherSettingsViewModel: OtherSettingsViewModel = viewModel()
) {
    val systemUiController = rememberSystemUiController()
    var menuExpanded by remember { mutableStateOf(false) }
    val logLevel by otherSettingsViewModel.logLevel.collectAsState()

    val lifecycleOwner = LocalLifecycleOwner.current
    var notifyRestartApp by remember { mutableStateOf(false) }
    // stringResource can only be called during composition, so click handlers set this flag and
    // the snackbar is raised on the next recomposition. The flag is cleared in the same pass so
    // each request shows the snackbar once.
    if (notifyRestartApp) {
        val snackbarResultLiveData = menuViewModel.notify(stringResource(R.string.restart_app))
        // Remembered so every trigger observes with the same observer instance rather than a new
        // lambda.
        val snackbarResultObserver: Observer<SnackbarResult> =
            remember { Observer { Timber.i(it.toString()) } }
        snackbarResultLiveData.observe(lifecycleOwner, snackbarResultObserver)
        notifyRestartApp = false
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights split the row width 80/20 between the description and the dropdown.
        Column(
            modifier = Modifier.weight(0.8f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.log_level),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Shows the level name and its description separated by a single space.
            Text(
                modifier = Modifier.padding(top = 4.dp),
                text = stringResource(logLevel.levelNameId) + " " +
                        stringResource(logLevel.levelDescriptionRes),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // This toggles on both open and close, and hides the status bar each time.
        ExposedDropdownMenuBox(
            expanded = menuExpanded,
            onExpandedChange = {
                systemUiController.isStatusBarVisible = false
                menuExpanded = !menuExpanded
            },
            modifier = Modifier.weight(0.2f)
        ) {
            // A no-op onValueChange with readOnly and the PrimaryNotEditable anchor makes the
            // field only a tap target for the menu, with no text input.
            OutlinedTextField(
                value = stringResource(logLevel.levelNameId),
                onValueChange = {},
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
                readOnly = true,
                trailingIcon = {
                    ExposedDropdownMenuDefaults
                        .TrailingIcon(expanded = menuExpanded)
                }
            )
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // Selecting a new level asks the user to restart the app once the change is applied
                LogLevel.entries.forEach { level ->
                    DropdownMenuItem(
                        text = { Text(stringResource(level.levelNameId)) },
                        onClick = {
                            otherSettingsViewModel.setLogLevel(level).observe(lifecycleOwner) {
                                // This runs only when the LiveData returned by setLogLevel emits,
                                // not when the item is clicked.
                                notifyRestartApp = true
                            }
                            menuExpanded = false
                        }
                    )
                }
            }
        }
    }
}
