/*
 * Builds pieces of the settings menu. Feature pairs an aircraft capability with a check, and
 * getFeatureFlow wraps the check's result in a one-value flow. RtkMenuIcon picks the RTK rail icon
 * from RtkViewModel's state and the selection. The audio and about pages share the private
 * MenuPage for their title, background and spacing. LiveStreamSettingsPreferencesComponent draws
 * nothing and forwards each new live stream error to MenuViewModel.notify, which shows it as a
 * snackbar.
 */
package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrevo.companion.BuildConfig
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.CompactParameter
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.companion.ui.state.RtkDisplayState
import com.dalrevo.companion.ui.viewmodels.AudioSettingsViewModel
import com.dalrevo.companion.ui.viewmodels.LiveStreamSettingsViewModel
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import com.dalrevo.facade.rtk.RtkState
import com.dalrevo.facade.vehicle.Aircraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.koin.androidx.compose.koinViewModel

/**
 * Aircraft features that settings show only when the aircraft has them.
 */
enum class Feature(val isSupportedBy: (Aircraft) -> Boolean) {
    /**
     * Supported exactly when the aircraft's obstacle avoidance subsystem is not null.
     */
    OBSTACLE_AVOIDANCE({ it.obstacleAvoidance != null })
}

class FeatureSupport(val isSupported: Boolean)

/**
 * The check runs once, when this is called; the flow emits that one result and completes, never
 * null, so later changes to the aircraft are not seen.
 */
fun Aircraft.getFeatureFlow(feature: Feature): Flow<FeatureSupport?> = flowOf(FeatureSupport(feature.isSupportedBy(this)))

/**
 * The RTK entry of the menu rail: a base station icon for the RTK status (fixed, connected, not
 * connected), the dark one on the selected entry's light box.
 */
@Composable
fun RtkMenuIcon(
    isSelected: Boolean,
    selectedPage: String,
    rtkViewModel: RtkViewModel = koinViewModel()
) {
    val uiState by rtkViewModel.uiState.collectAsState()
    /**
     * A Connected display state whose rtkState is not RtkState.Connected makes the safe cast null,
     * so the plain connected icon is shown; any display state other than the two named gives the
     * disconnected icon.
     */
    val icon = when (uiState.displayState) {
        RtkDisplayState.Connected ->
            if ((uiState.rtkState as? RtkState.Connected)?.isFixed == true) {
                if (isSelected) R.drawable.base_station_fixed_dark else R.drawable.base_station_fixed
            } else {
                if (isSelected) R.drawable.base_station_connected_dark else R.drawable.base_station_connected
            }
        // This state shows the connected icon, never the fixed one, whatever rtkState says.
        RtkDisplayState.ConnectedDataNotInUse ->
            if (isSelected) R.drawable.base_station_connected_dark else R.drawable.base_station_connected
        else -> if (isSelected) R.drawable.base_station_disconnected_dark else R.drawable.base_station_disconnected
    }
    /**
     * Shadow and background use the same 8dp rounded shape so they line up; unselected entries add
     * no modifier.
     */
    Box(
        modifier = Modifier
            .size(42.dp)
            .then(
                if (isSelected) Modifier
                    .shadow(elevation = 4.dp, shape = RoundedCornerShape(8.dp), spotColor = Color.Black.copy(alpha = 0.25f))
                    .background(color = MaterialTheme.colorScheme.onSurface, shape = RoundedCornerShape(8.dp))
                else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        // The description stays the same whatever the status, so screen readers do not hear the
        // RTK state.
        Image(painter = painterResource(icon), contentDescription = stringResource(R.string.rtk_settings))
    }
}

/**
 * The sound settings: sounds at all, and the sound on reaching a waypoint.
 */
@Composable
fun AudioSettingsPage(audioSettingsViewModel: AudioSettingsViewModel) {
    val soundEnabled by audioSettingsViewModel.soundEnabled.collectAsState()
    val arrivedAtWaypointEnabled by audioSettingsViewModel.arrivedAtWaypointEnabled.collectAsState()

    MenuPage(stringResource(R.string.audio)) {
        CompactParameter(modifier = Modifier.fillMaxWidth(), title = stringResource(R.string.sound_enabled)) {
            // The switch shows only the collected soundEnabled, so its position changes when that
            // flow emits, not on the tap itself.
            Switch(checked = soundEnabled, onCheckedChange = audioSettingsViewModel::setSoundEnabled)
        }
        CompactParameter(
            modifier = Modifier.fillMaxWidth(),
            title = stringResource(R.string.enabled_arrive_at_waypoint_sound)
        ) {
            // Disabled while sounds are off, yet it still shows its own stored value.
            Switch(
                checked = arrivedAtWaypointEnabled,
                onCheckedChange = audioSettingsViewModel::setArrivedAtWaypointEnabled,
                enabled = soundEnabled
            )
        }
    }
}

/**
 * The application's name and version.
 */
@Composable
fun AboutComponent() {
    MenuPage(stringResource(R.string.about)) {
        // A null description marks the logo as decorative for accessibility.
        Image(painter = painterResource(R.drawable.ugcs_logo), contentDescription = null)
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface
        )
        // The version comes from the build configuration and is shown after the localized label
        // and a colon.
        Text(
            text = "${stringResource(R.string.version)}: ${BuildConfig.VERSION_NAME}",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

/**
 * A menu page without a scaffold: [title] above [content].
 */
@Composable
private fun MenuPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The background comes before the size and padding, so it also fills the 16dp end strip and
    // the 12dp bottom strip.
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.background)
            .fillMaxSize()
            .padding(end = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        GroupTitle(modifier = Modifier.fillMaxWidth(), text = title)
        content()
    }
}

/**
 * Shows the live stream's errors in the menu while it is open; draws nothing.
 */
@Composable
fun LiveStreamSettingsPreferencesComponent(
    viewModel: MenuViewModel,
    liveStreamSettingsViewModel: LiveStreamSettingsViewModel = koinViewModel()
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val error by liveStreamSettingsViewModel.streamError.collectAsState(null)
    // Keyed on error, the effect reruns only when the value changes, so an equal error emitted
    // again shows no new snackbar; null shows nothing.
    LaunchedEffect(error) {
        // The empty observer only keeps the LiveData active, which runs its block and shows the
        // snackbar while lifecycleOwner is at least started; the result is ignored.
        error?.let { viewModel.notify(it).observe(lifecycleOwner) { } }
    }
}
