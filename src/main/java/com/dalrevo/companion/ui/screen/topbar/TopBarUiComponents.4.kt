package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.m3Error
import com.dalrevo.companion.ui.components.theme.m3OnError
import com.dalrevo.companion.utils.toPercentString
import kotlin.time.Duration

@Composable
private fun RcLinkQuality(
    modifier: Modifier = Modifier,
    percent: Float? = 1f,
    active: Boolean = false
) {
    val rawPercent = percent?.toPercentString() ?: "--"
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When active, both texts switch to fixed white instead of the theme's onSurface color.
        Text(
            text = stringResource(R.string.rc),
            color = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The "%" sign is always appended, so a null percent reads "--%".
        Text(
            text = "$rawPercent%",
            color = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun FlightTime(
    modifier: Modifier = Modifier,
    duration: Duration? = null,
    active: Boolean = false
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative; the time text beside it carries the value.
        Icon(
            imageVector = Icons.Outlined.Timer,
            contentDescription = null,
            tint = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
        )

        // A null duration shows "--" instead of a time.
        Text(
            text = duration?.toComponents { hours, minutes, seconds, _ ->
                buildString {
                    // Hours are total hours and appear only when non-zero; "%2d" pads with a
                    // space, not a zero, so 1h 2m 3s gives " 1:02:03" while 62s gives "01:02".
                    // Sub-second parts are dropped.
                    if (hours > 0) append("%2d:".format(hours))
                    append("%02d:%02d".format(minutes, seconds))
                }
            } ?: "--",
            color = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun SimulatorBadge(
    modifier: Modifier = Modifier,
) {
    Badge(
        modifier = modifier,
        containerColor = m3Error,
        contentColor = m3OnError,
    ) {
        Text(text = stringResource(R.string.simulator))
    }
}
