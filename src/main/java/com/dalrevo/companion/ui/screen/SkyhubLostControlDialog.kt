/*
 * Shows a warning card offering two choices and leaves both actions to the caller. A headline row,
 * a body text and a right-aligned button row are stacked inside one rounded surface. The
 * composable keeps no state and only forwards button clicks to the two lambdas it receives.
 */
package com.dalrevo.companion.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.alertWarning
import com.dalrevo.companion.ui.components.theme.ugcsGreen

/**
 * Both callbacks default to no-ops, so a caller that omits one still gets a button that draws but
 * does nothing when clicked. The modifier is applied only to the outer Surface, so it controls the
 * card's placement and size.
 */
@Composable
fun SkyhubLostControlDialog(
    modifier: Modifier = Modifier,
    onManualControl: () -> Unit = {},
    onReturnToHome: () -> Unit = {}
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The icon and the title share one full-width row, so the fixed 24.dp icon stays
            // vertically centred against the title.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = "Warning",
                    modifier = Modifier.size(24.dp),
                    tint = alertWarning
                )

                Text(
                    text = stringResource(R.string.connection_with_skyhub_lost),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            Text(
                text = stringResource(R.string.drone_in_sdk_failsafe_and_will_remain_hovering_at_current_position),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )

            // Spacing with Alignment.End packs both buttons against the right edge with 16.dp
            // between them. The extra 8.dp of top padding adds to the Column's 16.dp gap, so 24.dp
            // separates the body text from the buttons.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp, alignment = Alignment.End),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            ) {

                // The left choice is outlined and tinted with ugcsGreen, while the filled Button
                // to its right keeps the theme defaults.
                OutlinedButton(
                    onClick = onManualControl,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = ugcsGreen
                    )
                ) { Text(stringResource(R.string.manual_control)) }

                Button(onClick = onReturnToHome) {
                    Text(stringResource(R.string.return_to_home))
                }
            }
        }
    }
}
