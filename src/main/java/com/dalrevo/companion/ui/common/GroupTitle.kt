/*
 * Draws a settings group heading in titleMedium, coloured with the theme's primary colour.
 */
package com.dalrevo.companion.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The heading of a group of settings. */
@Composable
fun GroupTitle(modifier: Modifier = Modifier, text: String) {
    // The caller's modifier is passed through unchanged.
    Text(
        modifier = modifier,
        text = text,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary
    )
}
