/*
 * Draws the map as the chosen layer's picture with a Canvas overlay, fed by the StateFlows of
 * MapViewModel collected as Compose state. The route, mission, aircraft and home points together
 * set one Projection, so all of them fit the widget. A tap on the master widget rebuilds the same
 * projection from the pointer area and picks the nearest waypoint. The layers menu stores the
 * chosen style through the view model, and the picture changes only when that style comes back on
 * the layer flow.
 */
package com.dalrevo.companion.widgets.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrevo.companion.ui.components.theme.AlertCritical
import com.dalrevo.companion.ui.components.theme.AlertWarning
import com.dalrevo.companion.ui.components.theme.ugcsGreen
import com.dalrevo.companion.widgets.R
import com.dalrevo.facade.MapPhrase
import com.mapbox.geojson.Point
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import org.koin.androidx.compose.koinViewModel

private val RouteColor = Color.White
private val MissionColor = Color(0xFF2196F3)
/**
 * Alpha 0xCC lets the layer picture show faintly through an unselected waypoint.
 */
private val WaypointColor = Color(0xCC000000)

/** Room around the drawn points, clear of the bars over the map. */
private val MARGIN = 56.dp

/**
 * The map: the chosen layer's picture under the opened route (white, waypoints numbered), the
 * uploaded mission (blue), the flown track (green), home (orange) and the aircraft (red), fitted
 * to the widget. As the master widget it offers the layers and picks waypoints by tap.
 */
@Composable
fun MapWidget(isMaster: Boolean, modifier: Modifier = Modifier, model: MapViewModel = koinViewModel()) {
    val style by model.layer.collectAsState()
    val route by model.route.collectAsState()
    val waypoints by model.waypoints.collectAsState()
    val mission by model.mission.collectAsState()
    val track by model.track.collectAsState()
    val aircraft by model.aircraft.collectAsState()
    val home by model.home.collectAsState()
    val selection by model.selection.collectAsState()
    // A stored style that no MapLayer has falls back to Satellite, the view model's starting
    // value.
    val layer = MapLayer.of(style) ?: MapLayer.Satellite
    val textMeasurer = rememberTextMeasurer()
    // Only these points set the bounds: the waypoints are route points and the track is made of
    // mission points, so both are already inside.
    val all = route.orEmpty() + mission.orEmpty() + listOfNotNull(aircraft, home)

    Box(modifier = modifier.fillMaxSize()) {
        Image(
            painter = painterResource(layer.drawable),
            contentDescription = layer.phrase.localized,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        val tap = if (isMaster) {
            // Keying on all and waypoints restarts the detector when they change; without the keys
            // the tap handler would keep the points it first captured.
            Modifier.pointerInput(all, waypoints) {
                detectTapGestures { offset ->
                    val projection = Projection(all, Size(size.width.toFloat(), size.height.toFloat()), MARGIN.toPx())
                    waypoints.orEmpty()
                        .minByOrNull { (projection.offset(it.point) - offset).getDistance() }
                        ?.takeIf { (projection.offset(it.point) - offset).getDistance() <= 24.dp.toPx() }
                        ?.let { model.onWaypointClick(it.number) }
                }
            }
        } else {
            Modifier
        }
        Canvas(modifier = Modifier.fillMaxSize().then(tap)) {
            // Projection needs at least one point for its minOf and maxOf.
            if (all.isEmpty()) return@Canvas
            val projection = Projection(all, size, MARGIN.toPx())
            // Later lines are drawn on top and wider (2, 3, then 5 dp), so a route under the
            // mission and the track still shows along their edges.
            polyline(projection, route, RouteColor, 2.dp.toPx())
            polyline(projection, mission, MissionColor, 3.dp.toPx())
            polyline(projection, track, ugcsGreen, 5.dp.toPx())
            waypoints?.forEach { waypoint ->
                val center = projection.offset(waypoint.point)
                // With no selection running, no waypoint matches and all take the dark fill.
                val selected = waypoint.number == selection?.waypointNumber
                drawCircle(if (selected) ugcsGreen else WaypointColor, radius = 11.dp.toPx(), center = center)
                drawCircle(RouteColor, radius = 11.dp.toPx(), center = center, style = Stroke(1.dp.toPx()))
                val label = textMeasurer.measure("${waypoint.number}", TextStyle(color = Color.White, fontSize = 11.sp))
                // Shifts the label by half its measured size so the number sits centred in the
                // circle.
                drawText(label, topLeft = center - Offset(label.size.width / 2f, label.size.height / 2f))
            }
            // Home goes before the aircraft, so the aircraft stays visible when the two overlap.
            home?.let { drawCircle(AlertWarning, radius = 7.dp.toPx(), center = projection.offset(it)) }
            aircraft?.let {
                val center = projection.offset(it)
                val half = 9.dp.toPx()
                drawPath(
                    Path().apply {
                        // A fixed triangle pointing up: apex half above the centre, base half
                        // below, 18 dp wide; it does not turn with the aircraft.
                        moveTo(center.x, center.y - half)
                        lineTo(center.x + half, center.y + half)
                        lineTo(center.x - half, center.y + half)
                        close()
                    },
                    AlertCritical
                )
            }
        }
        if (isMaster) {
            MapLayers(layer, onChoose = model::setLayer, modifier = Modifier.align(Alignment.CenterStart).padding(8.dp))
        }
    }
}

/** The layers button and its list; [onChoose] gets the chosen layer's style. */
@Composable
private fun MapLayers(current: MapLayer, onChoose: (String) -> Unit, modifier: Modifier = Modifier) {
    // Remembered, so the menu stays open across recompositions caused by the flows above.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        IconButton(onClick = { open = true }) {
            Icon(painterResource(R.drawable.ic_map_layers), contentDescription = MapPhrase.MapLayers.localized, tint = Color.Unspecified)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(
                text = MapPhrase.MapLayersDialogTitle.localized,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            )
            // The radio button marks the current layer; onClick is null, so a tap anywhere on the
            // row goes to the item's onClick.
            MapLayer.entries.forEach { layer ->
                DropdownMenuItem(
                    text = { Text(layer.phrase.localized) },
                    leadingIcon = { RadioButton(selected = layer == current, onClick = null) },
                    onClick = {
                        open = false
                        onChoose(layer.style)
                    }
                )
            }
        }
    }
}

private fun DrawScope.polyline(projection: Projection, points: List<Point>?, color: Color, width: Float) {
    // zipWithNext gives each pair of consecutive points; a null list or one with fewer than two
    // points draws nothing.
    points?.zipWithNext()?.forEach { (from, to) ->
        drawLine(color, projection.offset(from), projection.offset(to), strokeWidth = width)
    }
}

/**
 * Places map points in a [size] area so that all of [points] fit inside [margin] (equirectangular,
 * north up); a single point gets about 200 m around it.
 */
private class Projection(points: List<Point>, private val size: Size, margin: Float) {
    /**
     * The centre of the bounding box, e.g. longitudes 10.0 and 10.2 give 10.1.
     */
    private val centerLongitude = (points.minOf { it.longitude() } + points.maxOf { it.longitude() }) / 2
    private val centerLatitude = (points.minOf { it.latitude() } + points.maxOf { it.latitude() }) / 2
    /**
     * A degree of longitude shrinks with latitude; at 60 degrees xScale is 0.5, so east-west
     * distances match north-south ones.
     */
    private val xScale = cos(Math.toRadians(centerLatitude))
    private val scale: Double = run {
        val width = max((points.maxOf { it.longitude() } - points.minOf { it.longitude() }) * xScale, MIN_SPAN)
        val height = max(points.maxOf { it.latitude() } - points.minOf { it.latitude() }, MIN_SPAN)
        // Pixels per degree, taken from the tighter axis: a 1000 x 600 area with a 100 margin,
        // spans of 0.01 by 0.002 give min(80000, 200000) = 80000; coerceAtLeast keeps it at 0 when
        // the area is smaller than the margins.
        min((size.width - 2 * margin) / width, (size.height - 2 * margin) / height).coerceAtLeast(0.0)
    }

    /**
     * The bounding-box centre lands mid-area; y is subtracted because screen y grows downward
     * while latitude grows northward.
     */
    fun offset(point: Point): Offset = Offset(
        (size.width / 2 + (point.longitude() - centerLongitude) * xScale * scale).toFloat(),
        (size.height / 2 - (point.latitude() - centerLatitude) * scale).toFloat()
    )

    /**
     * Applied to both axes, the width after xScale, so a single point or a straight north-south
     * line still gets a finite scale.
     */
    companion object {
        /** About 200 m, in degrees of latitude. */
        const val MIN_SPAN = 0.0018
    }
}
