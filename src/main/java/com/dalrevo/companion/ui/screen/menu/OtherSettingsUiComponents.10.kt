package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.Label
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.settings.ExperimentalFeature
import kotlinx.coroutines.runBlocking
import org.koin.androidx.compose.koinViewModel

@Composable
private fun ExperimentalFeatureSwitch(
    value: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    warningText: String = stringResource(id = R.string.experimental_feature_warning_description),
) {
    val showDialog = remember { mutableStateOf(false) }

    // Tri-state answer to the warning: null means not yet answered, true means accepted, false
    // means declined.
    val isExperimentalFeatureAccepted = remember { mutableStateOf<Boolean?>(null) }
    // Once the warning has been declined, the switch is shown as off
    // regardless of the passed value.
    val checked = value && isExperimentalFeatureAccepted.value != false
    val onSwitchChange = remember(onCheckedChange) {
        { checked: Boolean ->
            // If the value is true, we show the dialog
            // to avoid enabling experimental features without user consent.
            if (checked) {
                // Turning on only opens the warning. onCheckedChange is not called here, so the
                // passed value stays off until the dialog content reports consent.
                showDialog.value = true
                // If the value is false, we hide the dialog
                // and call the onCheckedChange callback with false,
                // which means
                // that the experimental feature should be disabled.
            } else {
                showDialog.value = false
                onCheckedChange(false)
            }
        }
    }

    Switch(
        checked = checked,
        onCheckedChange = onSwitchChange
    )

    if (showDialog.value) {
        // The dismiss handler does nothing, so back press and outside taps cannot close the
        // dialog. Only the content, which receives showDialog, can close it.
        Dialog(onDismissRequest = {}) {
            Surface(
                modifier = Modifier.padding(24.dp),
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                ExperimentalFeatureDialogContent(
                    warningText = warningText,
                    onCheckedChange = onCheckedChange,
                    isExperimentalFeatureAccepted = isExperimentalFeatureAccepted,
                    showDialog = showDialog
                )
            }
        }
    }
}

@Composable
private fun UseLightTheme(model: AircraftSettingsViewModel = koinViewModel()) {
    val experimentalFeatures = model.experimentalFeatures.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(text = stringResource(id = R.string.use_light_theme))
        // Off when features are not loaded yet or no UseLightTheme entry exists. If there are
        // several entries, the first one wins.
        val value = experimentalFeatures.value?.set
            ?.filterIsInstance<ExperimentalFeature.UseLightTheme>()?.firstOrNull()?.enabled == true
        // Keyed on model so the lambda keeps its identity and the switch's remembered handler is
        // not rebuilt on every recomposition.
        val onCheckedChange = remember(model) {
            { value: Boolean ->
                runBlocking {
                    model.updateState {
                        it.updateUseLightTheme(value)
                    }
                }
            }
        }
        ExperimentalFeatureSwitch(
            value = value,
            onCheckedChange = onCheckedChange,
        )
    }
}
