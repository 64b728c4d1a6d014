package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.settings.ExperimentalFeature
import com.dalrevo.facade.vehicle.route.CompositeMissionExecutor
import com.dalrevo.facade.vehicle.route.MissionUploadingState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import org.koin.androidx.compose.koinViewModel

// Shows which executor (aircraft or Skyhub) runs the uploaded mission,
// unless the indicator is switched off in the experimental features.
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
private fun ActiveExecutor(
    modifier: Modifier = Modifier,
    model: AircraftSettingsViewModel = koinViewModel(),
    isDarkBackground: Boolean = false,
) {
    // Starting from null renders nothing until the features have loaded, so a disabled indicator
    // never flashes on screen.
    val featuresState = model.experimentalFeatures.collectAsState(initial = null)
    val features = featuresState.value ?: return
    // Only an explicit enabled == false hides the indicator. A missing feature entry or a null set
    // compares as null, so the indicator stays shown.
    val isDisabled = features.set
        ?.filterIsInstance<ExperimentalFeature.ShowActiveExecutorIndicator>()
        ?.firstOrNull()
        ?.enabled == false
    if (isDisabled) return

    // remember keeps this flow chain across recompositions. flatMapLatest drops the old aircraft's
    // streams when the RC facade or aircraft changes. With no facade or aircraft it emits null,
    // which hides the indicator.
    val executorState = remember {
        Application.rcLink.rc.flatMapLatest { facade ->
            facade?.aircraft?.flatMapLatest { drone ->
                combine(
                    drone.missionState,
                    drone.replannedSection
                ) { a, s -> a.activeExecutor(s) }
            } ?: flow { emit(null) }
        }
    }.collectAsState(null)

    val uploadingState = remember {
        Application.rcLink.rc.flatMapLatest { facade ->
            facade?.aircraft?.flatMapLatest { drone -> drone.uploadingState } ?: flow { emit(null) }
        }
    }.collectAsState(null)

    // The executor is shown only after the mission has finished uploading. Every other state,
    // including null, renders nothing.
    if (uploadingState.value !is MissionUploadingState.Uploaded) return
    val executor = executorState.value ?: return
    // Unknown is filtered out here, so the Aircraft and Skyhub branches below cover the states
    // that are actually displayed.
    if (executor == CompositeMissionExecutor.ExecutorTarget.Unknown) return

    Row(
        modifier = modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            modifier = Modifier.size(18.dp),
            imageVector = when (executor) {
                CompositeMissionExecutor.ExecutorTarget.Aircraft -> ImageVector.vectorResource(R.drawable.uav_settings)
                CompositeMissionExecutor.ExecutorTarget.Skyhub -> ImageVector.vectorResource(R.drawable.skyhub)
                else -> Icons.Default.QuestionMark
            },
            contentDescription = "",
            tint = if (isDarkBackground) Color.White else MaterialTheme.colorScheme.onSurface
        )
        Text(
            text = when (executor) {
                CompositeMissionExecutor.ExecutorTarget.Aircraft -> stringResource(R.string.aircraft)
                CompositeMissionExecutor.ExecutorTarget.Skyhub -> stringResource(R.string.skyhub)
                else -> stringResource(R.string.unknown)
            },
            color = if (isDarkBackground) Color.White else MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp
        )
    }
}
