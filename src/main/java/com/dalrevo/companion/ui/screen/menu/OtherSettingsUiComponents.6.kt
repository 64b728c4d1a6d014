package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.Label
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.settings.ExperimentalFeature
import kotlinx.coroutines.runBlocking
import org.koin.androidx.compose.koinViewModel

// The switch stays on unless the feature is explicitly disabled.
@Composable
internal fun UseNewIcons(modifier: Modifier = Modifier, model: AircraftSettingsViewModel = koinViewModel()) {
    // Holds null until the flow first emits, so the switch renders as on before settings load.
    val features = model.experimentalFeatures.collectAsState(null)
    Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = modifier.fillMaxWidth()) {
        Label(text = stringResource(R.string.use_new_icons))
        var icons = features.value
        val set = icons?.set
        // Only the first matching entry counts; any later duplicates are ignored.
        val useNewIcons = set?.filterIsInstance<ExperimentalFeature.UseNewIcons>()?.firstOrNull()
        val enabled = !(useNewIcons?.enabled == false)
        // The callback is cached per model, so recomposition reuses it and only a new model
        // instance replaces it.
        ExperimentalFeatureSwitch(enabled, onCheckedChange = remember(model) { {
            // The toggle handler returns only after the switch call completes.
            runBlocking {
                model.useNewIconsSwitch(it)
            }

        } })
    }
}

@Composable
internal fun ShowActiveExecutorIndicator(modifier: Modifier = Modifier, model: AircraftSettingsViewModel = koinViewModel()) {
    val features = model.experimentalFeatures.collectAsState(null)
    Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = modifier.fillMaxWidth()) {
        Label(text = stringResource(R.string.show_active_executor_of_the_route))
        var experimentalFeatures = features.value
        val set = experimentalFeatures?.set
        // As with the icons switch, a missing entry or unloaded set leaves this on.
        val indicator = set?.filterIsInstance<ExperimentalFeature.ShowActiveExecutorIndicator>()?.firstOrNull()
        val enabled = !(indicator?.enabled == false)
        ExperimentalFeatureSwitch(enabled, onCheckedChange = remember(model) { { 
            runBlocking {
                model.showActiveExecutorIndicatorSwitch(it)
            }

        } })

    }

}
