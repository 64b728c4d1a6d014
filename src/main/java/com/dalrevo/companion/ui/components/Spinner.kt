/*
 * Shows an indeterminate circular progress indicator in the theme's primary colour.
 */
package com.dalrevo.companion.ui.components

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** An endless progress circle, shown while something loads. */
@Composable
fun Spinner(modifier: Modifier = Modifier) {
    // The caller sets the size through the modifier.
    CircularProgressIndicator(modifier = modifier, color = MaterialTheme.colorScheme.primary)
}
