/*
 * Shows a red dot and a live-streaming label only while the current aircraft's live stream reports
 * live. The aircraft flow is switched to its stream's status and handed to
 * LiveStreamIndicatorCollector, and the Booleans it emits are held as Compose state that starts at
 * false.
 */
package com.dalrevo.companion.ui.screen.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.AlertCritical
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import org.koin.compose.koinInject

/**
 * A red dot with "Live streaming" while the current aircraft streams live; nothing otherwise.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
fun LiveStreamStatusIndicator(modifier: Modifier = Modifier, rcLink: RcLink = koinInject()) {
    // remember keyed on rcLink keeps one flow across recompositions, so collection restarts only
    // when a different link is passed.
    val isLive by remember(rcLink) {
        flow {
            // flatMapLatest drops the old aircraft's status when another aircraft arrives; no
            // aircraft or no stream gives null.
            rcLink.listenAircraft()
                .flatMapLatest { it?.liveStream?.status ?: flowOf(null) }
                .collect(LiveStreamIndicatorCollector(this))
        }
    }.collectAsState(false)
    // Before the first emission isLive is false, so nothing is drawn.
    if (!isLive) return

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(modifier = Modifier.size(8.dp)) { drawCircle(AlertCritical) }
        Text(text = stringResource(R.string.live_streaming), style = MaterialTheme.typography.bodySmall)
    }
}
