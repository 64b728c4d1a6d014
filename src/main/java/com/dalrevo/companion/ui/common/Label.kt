/*
 * Draws a setting's name in bodyLarge, coloured onSurface.
 */
package com.dalrevo.companion.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The name of a setting, beside its control. */
@Composable
fun Label(modifier: Modifier = Modifier, text: String) {
    // The caller's modifier sets size and padding.
    Text(
        modifier = modifier,
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurface
    )
}
