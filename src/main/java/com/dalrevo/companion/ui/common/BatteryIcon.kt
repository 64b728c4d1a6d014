/*
 * Draws a battery on a Canvas half as tall as it is wide: a stroked rounded body, a solid cap on
 * the right, and an inner fill bar. Every measure comes from the canvas size, so the icon scales
 * with size.
 */
package com.dalrevo.companion.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A horizontal battery, [size] wide, outlined in [tint] and filled to [level] percent (clamped to
 * 0..100).
 */
@Composable
fun BatteryIcon(
    level: Int,
    tint: Color,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.size(width = size, height = size / 2)) {
        // For a 24×12 canvas, the stroke is 1.5, the cap is 2 wide and the body is 22 wide.
        val stroke = this.size.height / 8
        val capWidth = this.size.width / 12
        val bodyWidth = this.size.width - capWidth
        val corner = CornerRadius(stroke)
        // The outline is offset and shrunk by half a stroke, so the stroke stays inside the body.
        drawRoundRect(
            color = tint,
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(bodyWidth - stroke, this.size.height - stroke),
            cornerRadius = corner,
            style = Stroke(width = stroke)
        )
        drawRect(
            color = tint,
            topLeft = Offset(bodyWidth, this.size.height / 4),
            size = Size(capWidth, this.size.height / 2)
        )
        // The fill sits two strokes in from the body's edge. For example, 24×12 at level 50 gives
        // (22 − 6) × 0.5 = 8 wide. Level 150 is clamped to 100, which gives 16.
        val inset = stroke * 2
        val fill = (bodyWidth - 2 * inset) * level.coerceIn(0, 100) / 100f
        drawRect(
            color = tint,
            topLeft = Offset(inset, inset),
            size = Size(fill, this.size.height - 2 * inset)
        )
    }
}
