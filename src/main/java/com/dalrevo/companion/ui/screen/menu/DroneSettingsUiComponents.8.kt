package com.dalrevo.companion.ui.screen.menu

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the downward avoidance-distance coroutine. */
private fun downwardDistanceLaunch(
    scope: CoroutineScope,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    menuViewModel: MenuViewModel,
    context: Context,
    downlinkMigrated: Boolean,
) {
    // Returns at once; the work runs in the caller's scope and is cancelled with it.
    scope.launch {
        downwardDistanceCoroutine(
            aircraftSettingsViewModel,
            downlinkMigrated,
            menuViewModel,
            context,
        )
    }
}

/** Switches the orientation state to downward when the given flag is set. */
private fun downwardDistanceSetDownward(
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
    isLoading: State<Boolean>,
) {
    // When the flag is false the current orientation is left unchanged, not cleared.
    if (downwardDistanceFlag(isLoading)) {
        orientationState.value = AircraftSettingsViewModel.AvoidanceOrientation.Downward
    }
}

/** Shows the obstacle avoidance distance dialog; dismissing it clears the orientation. */
@Composable
fun ChangeObstacleAvoidanceDistance(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
    orientationState: MutableState<AircraftSettingsViewModel.AvoidanceOrientation?>,
) {
    // Keyed on orientationState, so the dismiss lambda keeps one identity across recompositions.
    // Back press and outside taps both clear the orientation; usePlatformDefaultWidth = false lets
    // the content choose its own width.
    Dialog(
        onDismissRequest = remember(orientationState) {
            { orientationState.value = null }
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        ChangeObstacleAvoidanceDistanceDialog(
            modifier = Modifier,
            menuViewModel = menuViewModel,
            aircraftSettingsViewModel = aircraftSettingsViewModel,
            orientationState = orientationState
        )
    }
}
