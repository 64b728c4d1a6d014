/*
 * Builds the live streaming settings screen as a scrolling column inside a Scaffold whose snackbar
 * host comes from MenuViewModel. Each row is a private composable that collects StateFlows from
 * the one shared LiveStreamSettingsViewModel and writes user edits back through its setters. The
 * isStreaming flag disables every editable control while a stream runs. The liveStreamAvailable
 * flag decides what the widget switch shows and whether the bitrate and quality rows exist.
 * Turning the widget on while no stream is available goes through MenuViewModel.notify rather than
 * the settings view model.
 */
package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.CompactParameter
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.companion.ui.components.theme.rounded10
import com.dalrevo.companion.ui.viewmodels.LiveStreamBitratePreset
import com.dalrevo.companion.ui.viewmodels.LiveStreamSettingsViewModel
import com.dalrevo.facade.stream.LiveStream
import org.koin.androidx.compose.koinViewModel

@Composable
fun LiveStreamSettings(
    menuViewModel: MenuViewModel = viewModel(),
    liveStreamSettingsViewModel: LiveStreamSettingsViewModel = koinViewModel()
) {
    // The message is resolved here, during composition, because stringResource is composable and
    // cannot be called from the click callback that later uses it.
    val cannotEnableMessage = stringResource(R.string.stream_enable_aircraft_disconnected)
    // The owner is captured now so the switch callback can observe the result of notify outside
    // composition.
    val lifecycleOwner = LocalLifecycleOwner.current

    // collectAsState makes the screen recompose whenever the view model emits, so the lock note
    // and the optional rows follow the flows.
    val liveStreamAvailable by liveStreamSettingsViewModel.liveStreamAvailable.collectAsState()
    val isStreaming by liveStreamSettingsViewModel.isStreaming.collectAsState()

    // verticalScroll comes before the padding modifiers, so the Scaffold insets and the 12 dp
    // bottom padding sit inside the scrollable content and scroll with it.
    Scaffold(
        snackbarHost = { SnackbarHost(menuViewModel.snackbarHostState) },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(paddingValues)
                .padding(start = 0.dp, end = 16.dp, top = 0.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            GroupTitle(
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(R.string.live_streaming),
            )

            // The note explains why the fields below are disabled, and it appears only while a
            // stream is running.
            if (isStreaming) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(R.string.stream_locked_while_streaming),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The callback observes the notify result with an empty observer tied to the captured
            // lifecycle owner, so the result itself is ignored.
            EnableLiveStreamingRow(
                liveStreamSettingsViewModel,
                onEnableWhileDisconnected = {
                    menuViewModel.notify(cannotEnableMessage).observe(lifecycleOwner) {}
                }
            )

            RtmpLinkField(liveStreamSettingsViewModel)

            LiveStreamKeyField(liveStreamSettingsViewModel)

            // When no stream is available, the bitrate and quality rows are left out of
            // composition entirely rather than shown disabled.
            if (liveStreamAvailable) {
                BitrateRow(liveStreamSettingsViewModel)

                QualityRow(liveStreamSettingsViewModel)
            }
        }
    }
}

@Composable
private fun EnableLiveStreamingRow(
    liveStreamSettingsViewModel: LiveStreamSettingsViewModel,
    onEnableWhileDisconnected: () -> Unit,
) {
    // Each private row collects the flows it needs itself, so a change to one flow recomposes only
    // the rows that read it.
    val isWidgetEnabled by liveStreamSettingsViewModel.isWidgetEnabled.collectAsState()
    val liveStreamAvailable by liveStreamSettingsViewModel.liveStreamAvailable.collectAsState()
    val isStreaming by liveStreamSettingsViewModel.isStreaming.collectAsState()

    CompactParameter(
        modifier = Modifier.fillMaxWidth(),
        title = stringResource(R.string.show_widget),
    ) {
        // The shown state is the AND of the stored flag and availability. For example, a stored
        // true with no available stream displays off. Tapping it then delivers true, which only
        // triggers the notice and leaves the stored flag unchanged.
        Switch(
            checked = isWidgetEnabled && liveStreamAvailable,
            onCheckedChange = {
                // Turning the widget on without an available stream only shows a notice
                if (it && !liveStreamAvailable) {
                    onEnableWhileDisconnected()
                } else {
                    // This path covers turning the widget on while available and turning it off in
                    // any state, and it persists the choice in the view model.
                    liveStreamSettingsViewModel.setWidgetEnabled(it)
                }
            },
            enabled = !isStreaming,
        )
    }
}

@Composable
private fun RtmpLinkField(
    liveStreamSettingsViewModel: LiveStreamSettingsViewModel
) {
    val rtmpUrl by liveStreamSettingsViewModel.rtmpUrl.collectAsState()
    val isRtmpUrlValid by liveStreamSettingsViewModel.isRtmpUrlValid.collectAsState()
    val isStreaming by liveStreamSettingsViewModel.isStreaming.collectAsState()

    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = rtmpUrl,
        onValueChange = { liveStreamSettingsViewModel.setRtmpUrl(it.trim()) },
        enabled = !isStreaming,
        label = { Text(stringResource(R.string.stream_rtmp_url)) },
        trailingIcon = {
            if (rtmpUrl.isNotEmpty() && !isStreaming) {
                // The clear button appears only when there is text and the field is editable, so
                // it cannot change the URL during a stream.
                IconButton(
                    onClick = { liveStreamSettingsViewModel.setRtmpUrl("") },
                ) {
                    Icon(
                        imageVector = Icons.Filled.Clear,
                        contentDescription = stringResource(R.string.clear),
                    )
                }
            }
        },
        supportingText = {
            if (!isRtmpUrlValid) {
                // Validity comes from the view model's isRtmpUrlValid flow rather than from checks
                // here. This message and the error outline follow it together.
                Text(
                    text = stringResource(R.string.stream_rtmp_link_invalid),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        isError = !isRtmpUrlValid,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri,
        ),
        singleLine = true,
        shape = rounded10
    )
}

@Composable
private fun LiveStreamKeyField(
    model: LiveStreamSettingsViewModel,
) {
    // The key is trimmed on every edit in the same way as the RTMP URL, so edge spaces never reach
    // setStreamKey.
    val streamKey by model.streamKey.collectAsState()
    val isStreaming by model.isStreaming.collectAsState()
    // Visibility is local UI state held with remember, not in the view model. It starts hidden and
    // resets to hidden whenever the field leaves composition.
    var isKeyVisible by remember { mutableStateOf(false) }

    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = streamKey,
        onValueChange = { model.setStreamKey(it.trim()) },
        enabled = !isStreaming,
        label = { Text(stringResource(R.string.stream_key)) },
        trailingIcon = {
            val icon = if (isKeyVisible) {
                // The icon and its description both come from isKeyVisible. The description names
                // the action a tap will perform, hiding or showing the key.
                Icons.Filled.Visibility
            } else {
                Icons.Filled.VisibilityOff
            }
            val description = if (isKeyVisible) {
                stringResource(R.string.hide_password)
            } else {
                stringResource(R.string.show_password)
            }
            IconButton(
                onClick = { isKeyVisible = !isKeyVisible },
            ) {
                // Tapping only flips local state, and the visualTransformation below switches
                // between masked and plain text to match it.
                Icon(
                    imageVector = icon,
                    contentDescription = description,
                )
            }
        },
        visualTransformation = if (isKeyVisible)
            VisualTransformation.None
        else
            PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
        ),
        singleLine = true,
        shape = rounded10
    )
}

@Composable
private fun BitrateRow(
    liveStreamSettingsViewModel: LiveStreamSettingsViewModel,
) {
    // Selection is compared by equality against the stored preset, so exactly one segment is
    // highlighted when the flow holds one of the entries.
    val bitrate by liveStreamSettingsViewModel.bitrate.collectAsState()

    CompactParameter(
        modifier = Modifier.fillMaxWidth(),
        title = stringResource(R.string.stream_bitrate),
        space = 0.25f,
    ) { modifier ->
        SingleChoiceSegmentedButtonRow(
            modifier = modifier,
        ) {
            // Shapes are computed from ordinal and entry count, which relies on declaration order
            // matching display order. With three presets, ordinal 0 gets the rounded start edge
            // and ordinal 2 gets the rounded end edge.
            for (option in LiveStreamBitratePreset.entries) {
                SegmentedButton(
                    shape = SegmentedButtonDefaults.itemShape(
                        index = option.ordinal,
                        count = LiveStreamBitratePreset.entries.size,
                    ),
                    onClick = {
                        liveStreamSettingsViewModel.setBitrate(option)
                    },
                    selected = bitrate == option,
                    label = { Text(option.label()) },
                )
            }
        }
    }
}

@Composable
private fun LiveStreamBitratePreset.label(): String {
    // A preset with a non-null mbps shows a number, so 5 becomes "5M". A null mbps falls back to
    // the localized auto label.
    return mbps?.let { "${it}M" }
        ?: stringResource(R.string.stream_bitrate_auto)
}

@Composable
private fun QualityRow(
    liveStreamSettingsViewModel: LiveStreamSettingsViewModel,
) {
    val quality by liveStreamSettingsViewModel.quality.collectAsState()

    CompactParameter(
        modifier = Modifier.fillMaxWidth(),
        title = stringResource(R.string.stream_quality),
        space = 0.25f,
    ) { modifier ->
        SingleChoiceSegmentedButtonRow(
            modifier = modifier,
        ) {
            // This loop follows the same pattern as the bitrate row. The segments and their shapes
            // follow LiveStream.Quality declaration order, and setQuality stores the tapped
            // option.
            for (option in LiveStream.Quality.entries) {
                SegmentedButton(
                    shape = SegmentedButtonDefaults.itemShape(
                        index = option.ordinal,
                        count = LiveStream.Quality.entries.size,
                    ),
                    onClick = {
                        liveStreamSettingsViewModel.setQuality(option)
                    },
                    selected = quality == option,
                    label = { Text(option.label()) },
                )
            }
        }
    }
}

@Composable
private fun LiveStream.Quality.label(): String {
    // The when is used as an expression without an else branch, so adding a Quality constant stops
    // compilation until it gets a label here.
    return when (this) {
        LiveStream.Quality.SD -> stringResource(R.string.stream_quality_sd)
        LiveStream.Quality.HD -> stringResource(R.string.stream_quality_hd)
        LiveStream.Quality.FULL_HD -> stringResource(R.string.stream_quality_full_hd)
        LiveStream.Quality.ORIGINAL -> stringResource(R.string.stream_quality_original)
    }
}
