package com.dalrevo.companion.ui.screen.menu.rtk

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.screen.menu.MenuViewModel
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import timber.log.Timber

/**
 * Observing with the lifecycle owner means the observer is bound to that owner's lifecycle.
 */
private fun observeMaintainAccuracyTimeout(
    viewModel: RtkViewModel,
    view: LifecycleOwner,
    menuViewModel: MenuViewModel,
    context: Context,
    maintainAccuracyTimeoutSeconds: Boolean,
) = viewModel
    .disconnectAfterTimeOut(maintainAccuracyTimeoutSeconds)
    .observe(view) {
        // Every emitted value, null included, is passed on; the null check happens inside.
        notifyMaintainAccuracyFailure(
            menuViewModel,
            context,
            view,
            it
        )
    }

private fun notifyMaintainAccuracyFailure(
    menuViewModel: MenuViewModel,
    context: Context,
    view: LifecycleOwner,
    maintainAccuracyTimeoutSeconds: Throwable?
) {
    // A null value means no failure, so nothing is logged or shown.
    if (maintainAccuracyTimeoutSeconds != null) {
        Timber.e(maintainAccuracyTimeoutSeconds)
        // The notify result is only logged; nothing here depends on it.
        menuViewModel.notify(
            context.getString(
                R.string.maintain_accuracy_process_failed,
                maintainAccuracyTimeoutSeconds.localizedMessage
            )
        ).observe(view) { result -> Timber.i("$result") }
    }
}

@Composable
private fun RtkMode(
    modifier: Modifier = Modifier,
    viewModel: RtkViewModel,
    restartAircraftDialog: MutableState<Boolean>
) {
    val systemUiController = rememberSystemUiController()
    val uiState by viewModel.uiState.collectAsState()
    val modesExpanded = remember { mutableStateOf(false) }
    val dropdownWidth = 200.dp
    val lifecycleOwner = LocalLifecycleOwner.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(id = R.string.rtk_mode),
            style = MaterialTheme.typography.bodyLarge
        )
        // Any expand or collapse request from the box also hides the status bar, whether the menu
        // is opening or closing.
        ExposedDropdownMenuBox(
            expanded = modesExpanded.value,
            onExpandedChange = remember(systemUiController) {
                {
                    // Toggles regardless of the requested state
                    systemUiController.setStatusBarVisible(false)
                    modesExpanded.value = !modesExpanded.value
                }
            }
        ) {
            OutlinedTextField(
                value = stringResource(id = uiState.rtkUiMode.labelRes),
                onValueChange = remember {
                    {}
                },
                modifier = Modifier
                    .width(dropdownWidth)
                    .menuAnchor(
                        type = MenuAnchorType.PrimaryNotEditable
                    ),
                readOnly = true,
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(
                        expanded = modesExpanded.value
                    )
                }
            )
            DropdownMenu(
                expanded = modesExpanded.value,
                onDismissRequest = remember { { modesExpanded.value = false } }
            ) {
                // This is the same state object that drives expanded above, so a write to it
                // through initialSettings opens or closes this menu.
                rtkModeDropdownItems(
                    viewModel = viewModel,
                    lifecycleOwner = lifecycleOwner,
                    restartAircraftDialog = restartAircraftDialog,
                    initialSettings = modesExpanded
                )
            }
        }
    }
}
