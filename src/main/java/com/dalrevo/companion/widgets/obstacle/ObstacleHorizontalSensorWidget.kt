/*
 * Draws the view model's horizontal obstacle readings as a ring of coloured arcs around a top view
 * of the aircraft. While any sector's type makes the overall type other than Safety, it also
 * prints the nearest distance below the aircraft. The view model supplies presence, the typed
 * sectors and the most urgent type, and this composable only turns them into angles and colours.
 * The shared colorOf keeps the ring and the distance text in the same colour for each type.
 */
package com.dalrevo.companion.widgets.obstacle

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.ui.components.theme.AlertCritical
import com.dalrevo.companion.ui.components.theme.AlertOk
import com.dalrevo.companion.ui.components.theme.AlertWarning
import com.dalrevo.companion.widgets.R
import com.dalrevo.companion.widgets.obstacle.ObstacleHorizontalSensorWidgetViewModel.ObstacleAreaType
import java.util.Locale
import org.koin.androidx.compose.koinViewModel

/**
 * The horizontal obstacle sensors around the aircraft icon: a ring of sectors, red within the
 * braking distance, orange within the warning distance, faint green beyond, and the nearest
 * obstacle's distance while one is within the warning distance. Nothing without an aircraft or
 * sensor readings.
 */
@Composable
fun ObstacleHorizontalSensorWidget(modifier: Modifier = Modifier, model: ObstacleHorizontalSensorWidgetViewModel = koinViewModel()) {
    val present by model.isAircraftPresent.collectAsState()
    val areas by model.areas.collectAsState()
    val areaType by model.areaType.collectAsState()
    // Returning before the Box means the widget takes no space at all while the aircraft is absent
    // or no distance circle has arrived.
    if (!present || areas.isEmpty()) return

    Box(modifier = modifier.size(200.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = 14.dp.toPx()
            // A stroke is centred on its path, so the arc's bounds are pulled in by half the width
            // on each side to keep the 14 dp band inside the canvas; on the 200 dp canvas the path
            // has a 186 dp diameter.
            val inset = width / 2
            // Each sector is drawn 2 degrees short of its sweep, which leaves a small gap before
            // the next one; with 45 degree sectors, the sector at index 0 starts at -22.5 - 90 =
            // -112.5 on the canvas and sweeps 43 degrees.
            areas.forEach { area ->
                drawArc(
                    color = colorOf(area.obstacleAreaType),
                    // Angles from the nose, which points up (-90 in the canvas' angles).
                    startAngle = area.startAngle - 90f,
                    sweepAngle = area.sweepAngle - 2f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - width, size.height - width),
                    style = Stroke(width)
                )
            }
        }
        Image(painterResource(R.drawable.drone_topview), contentDescription = null, modifier = Modifier.size(64.dp))
        // The distance shown is the minimum over all sectors, with one decimal; 1.84 shows as "1.8
        // m", and Locale.US keeps the decimal point whatever the device language.
        if (areaType != ObstacleAreaType.Safety) {
            Text(
                text = String.format(Locale.US, "%.1f m", areas.minOf { it.distance }),
                color = colorOf(areaType),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
            )
        }
    }
}

/**
 * Safety keeps the OK colour at 35 % opacity, so clear sectors stay faint behind the red and
 * orange ones.
 */
private fun colorOf(type: ObstacleAreaType): Color = when (type) {
    ObstacleAreaType.Alert -> AlertCritical
    ObstacleAreaType.Warning -> AlertWarning
    ObstacleAreaType.Safety -> AlertOk.copy(alpha = 0.35f)
}
