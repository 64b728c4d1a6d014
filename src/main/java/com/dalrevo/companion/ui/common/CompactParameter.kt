package com.dalrevo.companion.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One setting on a row: its [title] takes the [space] fraction of the width, and [content] gets a
 * modifier that fills the rest. Content that ignores the modifier sits at the row's end.
 */
@Composable
fun CompactParameter(
    modifier: Modifier = Modifier,
    title: String,
    space: Float = 0.5f,
    content: @Composable (Modifier) -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(
            modifier = Modifier
                .fillMaxWidth(space)
                .padding(end = 8.dp),
            text = title
        )
        content(Modifier.weight(1f))
    }
}
