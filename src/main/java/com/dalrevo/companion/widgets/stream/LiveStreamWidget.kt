/*
 * Renders the stream panel from the view model's status as a column: the state's label, figures
 * while live, the connection warning, any error message and one action button. The label and the
 * button are both chosen by when expressions over Status that have no else branch, so a new status
 * kind needs a label and an action here before this compiles. The button only calls start or stop
 * on the model, which runs them in its own scope. The panel then follows whatever status those
 * calls bring about rather than changing anything itself.
 */
package com.dalrevo.companion.widgets.stream

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.ui.components.theme.AlertCritical
import com.dalrevo.companion.ui.components.theme.AlertOk
import com.dalrevo.companion.ui.components.theme.AlertWarning
import com.dalrevo.companion.ui.components.theme.rounded12
import com.dalrevo.companion.widgets.R
import com.dalrevo.facade.stream.LiveStream.Status
import com.dalrevo.facade.video.Camera
import java.util.Locale
import org.koin.androidx.compose.koinViewModel

/**
 * The live stream of camera [source]: its state, figures while live, a warning on an unstable
 * connection, the error, and the action the state allows (start, cancel, stop, retry).
 */
@Composable
fun LiveStreamWidget(source: Camera.Index, modifier: Modifier = Modifier, model: LiveStreamWidgetViewModel = koinViewModel()) {
    val enabled by model.isEnabled.collectAsState()
    val available by model.isAvailable.collectAsState()
    val status by model.status.collectAsState()
    val warning by model.connectionWarning.collectAsState()
    // The settings switch and the aircraft's ability to stream must both hold; otherwise nothing
    // is emitted at all.
    if (!enabled || !available) return

    Column(
        modifier = modifier.background(Color.Black.copy(alpha = 0.6f), rounded12).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        val (state, color) = when (status) {
            Status.Offline -> R.string.stream_state_offline to Color.White
            Status.Connecting -> R.string.stream_state_connecting to AlertWarning
            is Status.Live -> R.string.stream_state_live to AlertOk
            is Status.Reconnecting -> R.string.stream_state_reconnecting to AlertWarning
            is Status.Error -> R.string.stream_state_error to AlertCritical
        }
        // The live figures below appear only when a Live status carries metrics; the loss rate is
        // a fraction scaled to a whole percent, so 0.034 shows "3%", and Locale.US keeps the
        // bitrate's decimal point.
        Text(stringResource(state), color = color, style = MaterialTheme.typography.titleSmall)
        (status as? Status.Live)?.metrics?.let { metrics ->
            Text(
                text = "${stringResource(R.string.stream_stat_fps)} ${metrics.fps}  " +
                    "${stringResource(R.string.stream_stat_bitrate)} ${String.format(Locale.US, "%.1f", metrics.bitrateMbps)} Mbps  " +
                    "${stringResource(R.string.stream_stat_dropped)} ${String.format(Locale.US, "%.0f%%", metrics.packetLossRate * 100)}",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The warning is independent of the status label, so it can appear under any state,
        // including next to the live figures.
        if (warning) {
            Text(stringResource(R.string.stream_status_connection_warning), color = AlertWarning, style = MaterialTheme.typography.bodySmall)
        }
        (status as? Status.Error)?.message?.let { Text(it, color = AlertCritical, style = MaterialTheme.typography.bodySmall) }
        // Offline and Error both start the stream again with the same source, while Connecting
        // offers cancel, which is the same stop call used for a live or reconnecting stream.
        val (action, onClick) = when (status) {
            Status.Offline -> R.string.stream_action_start to { model.start(source) }
            is Status.Error -> R.string.stream_action_retry to { model.start(source) }
            Status.Connecting -> R.string.stream_action_cancel to model::stop
            is Status.Live, is Status.Reconnecting -> R.string.stream_action_stop to model::stop
        }
        // The button text stays white in every state; only the state line above carries the
        // state's colour.
        OutlinedButton(onClick = onClick) { Text(stringResource(action), color = Color.White) }
    }
}
