package com.dalrevo.companion.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Draws a thumb at the right edge that shows which part of [state]'s content is visible. Put it
 * before `verticalScroll(state)`, so it is drawn over the viewport, not the scrolled content.
 * Nothing is drawn while the content fits.
 */
fun Modifier.simpleVerticalScrollbar(state: ScrollState): Modifier = drawWithContent {
    drawContent()
    if (state.maxValue <= 0 || state.maxValue == Int.MAX_VALUE) return@drawWithContent
    val viewport = size.height
    val thumbHeight = viewport * viewport / (viewport + state.maxValue)
    val thumbTop = (viewport - thumbHeight) * state.value / state.maxValue
    val thumbWidth = 4.dp.toPx()
    drawRoundRect(
        color = Color.Gray.copy(alpha = 0.7f),
        topLeft = Offset(size.width - thumbWidth, thumbTop),
        size = Size(thumbWidth, thumbHeight),
        cornerRadius = CornerRadius(thumbWidth / 2)
    )
}
