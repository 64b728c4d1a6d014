package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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

// Each row shows a label and a switch that writes the flag through the view model.
@Composable
fun AllowToMoveRouteControlButtons(
    modifier: Modifier = Modifier,
    model: AircraftSettingsViewModel = koinViewModel()
) {
    val botFeatures by model.experimentalFeatures.collectAsState(initial = null)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text = stringResource(id = R.string.allow_to_move_route_control_buttons))

        // False until the first emission arrives (initial null), when the set holds no such
        // feature, or when its flag is off. If several entries match, the first one decides.
        val isEnabled = botFeatures?.set
            ?.filterIsInstance<ExperimentalFeature.AllowToMoveRouteControlButtons>()
            ?.firstOrNull()?.enabled == true

        // Keyed on model, so the same lambda survives recomposition and is rebuilt only when a
        // different view model is passed.
        val onUpdate = remember(model) {
            { it: Boolean ->
                runBlocking {
                    model.updateAllowToMoveRouteControlButtons(it)
                }
            }
        }
        ExperimentalFeatureSwitch(isEnabled, onUpdate)
    }
}

@Composable
fun AllowLowFreqObstacleTelemetry(
    modifier: Modifier = Modifier,
    model: AircraftSettingsViewModel = koinViewModel()
) {
    // Null until the flow first emits, which leaves the switch shown as off.
    val botFeatures by model.experimentalFeatures.collectAsState(initial = null)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text = stringResource(id = R.string.allow_low_freq_obstacle_telemetry))
        val isEnabled = botFeatures?.set
            ?.filterIsInstance<ExperimentalFeature.AllowLowFreqObstacleTelemetry>()
            ?.firstOrNull()?.enabled == true

        val onUpdate = remember(model) {
            { it: Boolean ->
                runBlocking {
                    model.updateAllowLowFreqObstacleTelemetry(enable = it)
                }
            }
        }
        ExperimentalFeatureSwitch(isEnabled, onUpdate)
    }
}
