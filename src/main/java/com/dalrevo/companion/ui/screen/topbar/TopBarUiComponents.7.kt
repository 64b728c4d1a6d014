package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.rtk.RtkState
import com.dalrevo.facade.settings.ExperimentalFeature
import org.koin.androidx.compose.koinViewModel

// RTK GPS status widget: an icon that reflects the RTK connection state, with the satellite
// count and an optional fixed-position marker, wired to a click callback.
@Composable
private fun RtkGpsStatus(
    isPositioningEnabled: Boolean,
    rtkConnectionState: RtkState,
    satellitesCount: Int? = null,
    isLightTheme: Boolean = false,
    model: AircraftSettingsViewModel = koinViewModel(),
    onClick: () -> Unit = {}
) {
    val interactionSource = remember { MutableInteractionSource() }

    val featuresSettings by model.experimentalFeatures.collectAsState()
    // Settings that are null or have no UseLightTheme entry count as disabled. If there are
    // several entries, the first one wins.
    val shouldUseLightTheme =
        featuresSettings?.set?.filterIsInstance<ExperimentalFeature.UseLightTheme>()?.firstOrNull()?.enabled
            ?: false

    // Every input of getStatusDrawable is a key here. A key left out would keep showing the old
    // icon after that input changes.
    val statusIcon =
        remember(
            isPositioningEnabled,
            rtkConnectionState,
            satellitesCount,
            shouldUseLightTheme,
            isLightTheme
        ) {
            // When isLightTheme is true the drawable lookup always gets false for its light flag,
            // so the experimental light-theme setting only changes the icon when isLightTheme is
            // false.
            getStatusDrawable(
                isPositioningEnabled,
                rtkConnectionState,
                satellitesCount,
                if (isLightTheme) false else shouldUseLightTheme
            )
        }

    // With indication = null a click shows no ripple.
    Row(
        modifier =
            Modifier
                .clickable(
                    interactionSource,
                    indication = null
                ) { onClick() },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        Image(
            painterResource(statusIcon),
            contentDescription = "",
            modifier =
                Modifier.fillMaxHeight()
        )

        Column(modifier = Modifier.align(Alignment.CenterVertically)) {
            Row(verticalAlignment = Alignment.Top) {
                // The RTK label and its spacer appear only together, so there is no stray gap when
                // positioning is off.
                if (isPositioningEnabled) {
                    Text(
                        stringResource(R.string.rtk_icon_text),
                        color = if (isLightTheme) Color.White else MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(modifier = Modifier.width(2.dp))
                }

                // A null or negative count is shown as "0", so the label never reads empty or
                // negative.
                Text(
                    if (satellitesCount != null && satellitesCount >= 0) satellitesCount.toString() else "0",
                    color = if (isLightTheme) Color.White else MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The fixed marker needs all three conditions: positioning enabled, Connected, and
            // isFixed().
            if (isPositioningEnabled && rtkConnectionState is RtkState.Connected && rtkConnectionState.isFixed()) {
                Image(
                    painterResource(R.drawable.gps_fixed_svg),
                    contentDescription = "",
                    modifier =
                        Modifier.height(12.dp)
                )
            }
        }
    }
}
