package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalrevo.companion.Flavors
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.companion.ui.common.Label
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.settings.ExperimentalFeature
import kotlinx.coroutines.runBlocking
import org.koin.androidx.compose.koinViewModel

@Composable
fun ExperimentalFeatures(
    modifier: Modifier = Modifier,
    menuViewModel: MenuViewModel
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        GroupTitle(text = stringResource(R.string.experimental_features))

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The M300 row appears only when Flavors.MODERN equals "modern"; every other row
            // always shows.
            if ("modern" == Flavors.MODERN) {
                M300Support()
            }
            UseNewIcons()
            ShowActiveExecutorIndicator()
            AllowToMoveRouteControlButtons()
            AllowLowFreqObstacleTelemetry()
            SimulatorModePrefs(Modifier, menuViewModel)
            UseLightTheme()
        }
    }
}

@Composable
fun M300Support(
    modifier: Modifier = Modifier,
    model: AircraftSettingsViewModel = koinViewModel()
) {
    // Starts as null until the flow first emits, so the switch shows off until then.
    val experimentalFeatures by model.experimentalFeatures.collectAsState(initial = null)
    // Takes the first IsM300Supported entry in the set; with none, m300Support is null and the
    // switch stays unchecked.
    val m300Support = experimentalFeatures
        ?.set
        ?.filterIsInstance<ExperimentalFeature.IsM300Supported>()
        ?.firstOrNull()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text = stringResource(R.string.support_for_dji_m300_text))
        ExperimentalFeatureSwitch(
            m300Support?.enabled == true,
            onCheckedChange = remember(model) {
                {
                    // runBlocking holds the calling thread until setM300Support returns, so the
                    // callback ends only after the new value is stored.
                    runBlocking { model.setM300Support(it) }
                }
            }
        )
    }
}
