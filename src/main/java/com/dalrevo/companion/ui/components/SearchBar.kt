/*
 * A single-line BasicTextField whose text is the caller's MutableState, written on every
 * keystroke. A custom decoration box draws a rounded surfaceVariant background, a search icon, and
 * a placeholder beneath the text while it is empty.
 */
package com.dalrevo.companion.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.ui.components.theme.rounded10

/** A one-line search field that writes what is typed into [state]; [placeholder] shows while it is empty. */
@Composable
fun SearchBar(
    modifier: Modifier = Modifier,
    state: MutableState<String>,
    placeholder: String,
) {
    // The colours and style are read once here and shared by the field, the cursor and the
    // placeholder.
    val colors = MaterialTheme.colorScheme
    val textStyle = MaterialTheme.typography.bodyLarge
    // The caller owns the state, so clearing or presetting the text is done through state.value.
    BasicTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = textStyle.copy(color = colors.onSurface),
        cursorBrush = SolidColor(colors.primary),
        decorationBox = { field ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.surfaceVariant, rounded10)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative, so it has no content description.
                Icon(Icons.Default.Search, contentDescription = null, tint = colors.onSurfaceVariant)
                Spacer(modifier = Modifier.width(8.dp))
                // The weight gives the text area all the width the icon and spacer leave. The Box
                // stacks the placeholder and the field.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is composed before field(), so the cursor draws over it.
                    if (state.value.isEmpty()) {
                        Text(text = placeholder, style = textStyle, color = colors.onSurfaceVariant)
                    }
                    // BasicTextField requires the decoration box to call field() exactly once.
                    field()
                }
            }
        }
    )
}
