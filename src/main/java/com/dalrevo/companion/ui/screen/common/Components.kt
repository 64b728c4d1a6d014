/*
 * Builds the Compose pieces of a telemetry display: a translucent measurement tile, an
 * icon-and-text row, a bar of live aircraft values, and two range sliders with a custom layered
 * track. TelemetryValuesBar subscribes to listenAircraft on Application.rcLink and picks the
 * aircraft's FlightController. It narrows that controller's field updates to one named field per
 * value, then passes the results to Measurement, which formats them through formatValue. Home and
 * drone coordinates are paired through toLocation before a horizontal distance is taken. The first
 * slider overload leaves its value to the caller; the second keeps it in a MutableState and
 * reports when a drag finishes.
 */
package com.dalrevo.companion.ui.screen.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.screen.main.state.IconValue
import com.dalrevo.companion.ui.screen.main.state.SemanticType
import com.dalrevo.companion.ui.screen.main.state.ValueWithLabel
import com.dalrevo.facade.route.Location
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlin.math.roundToInt

/**
 * Draws one tile: the label on top, then the formatted value with its unit beside it. The value
 * type is a star projection, so Int, Float, Double or null can all reach formatValue.
 */
@Composable
fun Measurement(
    modifier: Modifier,
    valueWithLabel: ValueWithLabel<*>
) {
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.4f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = valueWithLabel.label,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge
        )
        // Bottom alignment keeps the smaller unit text level with the bottom of the 20 sp value
        // rather than centred against it.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = formatValue(valueWithLabel.value),
                color = Color.White,
                fontSize = 20.sp,
                style = MaterialTheme.typography.bodyLarge
            )

            // The unit comes from the semantic type's string resource, prefixed with a space so it
            // doesn't touch the number.
            Text(
                text = " ${stringResource(valueWithLabel.semantic.measurement)}",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun formatValue(value: Any?): String {
    // Int prints as is, and Float and Double get one decimal (12.345 becomes "12.3") using the
    // default locale's decimal separator. Any other type falls back to toString.
    return when (value) {
        is Int -> String.format("%d", value)
        is Float, is Double -> String.format("%.1f", value)
        // Missing telemetry, such as before the first sample or with no aircraft connected, shows
        // as "0" rather than an empty field.
        null -> "0"
        else -> value.toString()
    }
}

/**
 * A row of an icon, a 10 dp gap and white text. It is only clickable when onClick is given, and
 * ripple decides whether a press shows visual feedback.
 */
@Composable
fun IconWithLabel(
    value: IconValue = IconValue(
        iconResource = com.dalrevo.companion.kotlin.components.R.drawable.baseline_image_24,
        value = "Label",
    ),
    ripple: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // With onClick null the let block is skipped, and the plain Modifier leaves the row inert.
    val onClickModifier = onClick?.let {
        if (ripple) {
            Modifier.clickable(onClick = onClick)
        } else {
            // A remembered interaction source paired with a null indication keeps the click
            // handling while drawing no ripple or highlight.
            val interactionSource = remember { MutableInteractionSource() }
            Modifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
        }
    } ?: Modifier

    Row(
        modifier = onClickModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an icon resource, a 15 dp dark gray square holds the icon's place so the text
        // lines up with rows that do have icons.
        if (value.iconResource != null) {
            Image(
                painter = painterResource(value.iconResource),
                contentDescription = "",
            )
        } else {
            Canvas(modifier = Modifier.size(15.dp)) {
                drawRect(color = Color.DarkGray)
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // A null text value is shown as "0", matching formatValue.
        Text(
            text = value.value ?: "0", color = Color.White
        )
    }
}

/**
 * Shows distance from home, altitude and ground speed. Each value comes from its own subscription
 * to listenAircraft, and each tile shows "0" until its value arrives.
 */
@Composable
fun TelemetryValuesBar(
    modifier: Modifier
) {
    // Kept in remember with no keys, so the flow is built once for this composable's lifetime
    // instead of on every recomposition; the same holds for the other three flows.
    val altitudeFlow = remember {
        // transformLatest cancels the previous field collection whenever a new aircraft (or null)
        // is emitted, so values from an aircraft that is gone are not carried on.
        listenAircraft(Application.rcLink)
            .transformLatest {aircraft ->
                val valueFlow = if (aircraft != null) {
                    // Only the first FlightController subsystem is used. Without one, a single
                    // null is emitted and the tile falls back to "0".
                    val flightController = aircraft.filterIsInstance<FlightController>().firstOrNull()
                    if (flightController == null) {
                        flow<Float?> { emit(null) }
                    } else {
                        // Keeps only updates from this controller whose field is named
                        // "altitude_raw". A value that is not a Float becomes null instead of
                        // throwing.
                        aircraft.flow
                            .filter { it.subsystem == flightController && it.field.name == "altitude_raw" }
                            .map { it.value as? Float }
                    }
                } else {
                    // A missing aircraft emits null once, which clears any value left over from
                    // the previous aircraft.
                    flow<Float?> { emit(null) }
                }
                emitAll(valueFlow)
            }
    }
    // Starts at null, so the tile shows "0" until the first matching update.
    val altitude = altitudeFlow.collectAsState(null)

    // Same pipeline as altitude, selecting the "ground_speed" field.
    val speedFlow = remember {
        listenAircraft(Application.rcLink)
            .transformLatest {aircraft ->
                val valueFlow = if (aircraft != null) {
                    val flightController = aircraft.filterIsInstance<FlightController>().firstOrNull()
                    if (flightController == null) {
                        flow<Float?> { emit(null) }
                    } else {
                        aircraft.flow
                            .filter { it.subsystem == flightController && it.field.name == "ground_speed" }
                            .map { it.value as? Float }
                    }
                } else {
                    flow<Float?> { emit(null) }
                }
                emitAll(valueFlow)
            }
    }
    val speed = speedFlow.collectAsState(null)

    val homeFlow = remember {
        // combine waits until both latitude and longitude have emitted once, then re-emits on
        // every change to either, pairing the newest of each through toLocation.
        combine(
            listenAircraft(Application.rcLink)
                .transformLatest { aircraft ->
                    val valueFlow = if (aircraft != null) {
                        val flightController = aircraft.filterIsInstance<FlightController>().firstOrNull()
                        if (flightController == null) {
                            flow<Double?> { emit(null) }
                        } else {
                            aircraft.flow
                                .filter { it.subsystem == flightController && it.field.name == "home_latitude" }
                                .map { it.value as? Double }
                        }
                    } else {
                        flow<Double?> { emit(null) }
                    }
                    emitAll(valueFlow)
                },
            listenAircraft(Application.rcLink)
                .transformLatest { aircraft ->
                    val valueFlow = if (aircraft != null) {
                        val flightController = aircraft.filterIsInstance<FlightController>().firstOrNull()
                        if (flightController == null) {
                            flow<Double?> { emit(null) }
                        } else {
                            aircraft.flow
                                .filter { it.subsystem == flightController && it.field.name == "home_longitude" }
                                .map { it.value as? Double }
                        }
                    } else {
                        flow<Double?> { emit(null) }
                    }
                    emitAll(valueFlow)
                },
            ::toLocation
        )
    }
    // Starts null, so distance stays unknown until both home coordinates have arrived.
    val home = homeFlow.collectAsState(null)

    // Drone position updates are throttled to one per 500 ms
    val droneFlow = remember {
       // Same latitude/longitude pairing as for home. conflate keeps only the newest location
       // while the collector waits in the 500 ms delay, so intermediate positions are dropped
       // instead of queued.
       combine(
           listenAircraft(Application.rcLink)
               .transformLatest { aircraft ->
                   val valueFlow = if (aircraft != null) {
                       val flightController = aircraft.filterIsInstance<FlightController>().firstOrNull()
                       if (flightController == null) {
                           flow<Double?> { emit(null) }
                       } else {
                           aircraft.flow
                               .filter { it.subsystem == flightController && it.field.name == "latitude" }
                               .map { it.value as? Double }
                       }
                   } else {
                       flow<Double?> { emit(null) }
                   }
                   emitAll(valueFlow)
               },
           listenAircraft(Application.rcLink)
               .transformLatest { aircraft ->
                   val valueFlow = if (aircraft != null) {
                       val flightController = aircraft.filterIsInstance<FlightController>().firstOrNull()
                       if (flightController == null) {
                           flow<Double?> { emit(null) }
                       } else {
                           aircraft.flow
                               .filter { it.subsystem == flightController && it.field.name == "longitude" }
                               .map { it.value as? Double }
                       }
                   } else {
                       flow<Double?> { emit(null) }
                   }
                   emitAll(valueFlow)
               },
           ::toLocation
       )
           .conflate()
           .onEach { delay(500) }
    }
    val drone = droneFlow.collectAsState(null)

    val homeLocation = home.value
    val droneLocation = drone.value
    // Distance needs both locations; if either is null, the tile shows "0".
    val distance = if (droneLocation == null || homeLocation == null) {
        null
    } else {
        homeLocation.getHorizontalDistance(droneLocation)
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Distance is rounded to a whole number before display, so formatValue prints it through
        // the Int branch without decimals; for example, 152.6 becomes 153.
        Measurement(
            modifier = Modifier,
            valueWithLabel = ValueWithLabel(
                label = stringResource(R.string.distance),
                value = distance?.roundToInt(),
                semantic = SemanticType.Distance
            )
        )
        Measurement(
            modifier = Modifier,
            valueWithLabel = ValueWithLabel(
                label = stringResource(R.string.altitude),
                value = altitude.value,
                semantic = SemanticType.Height
            )
        )
        Measurement(
            modifier = Modifier,
            valueWithLabel = ValueWithLabel(
                label = stringResource(R.string.speed),
                value = speed.value,
                semantic = SemanticType.Speed
            )
        )
    }
}

/**
 * A two-argument function matching combine's transform; if either coordinate is null, the location
 * is null.
 */
private fun toLocation(latitude: Double?, longitude: Double?): Location? {
    val lat = latitude ?: return null
    val lon = longitude ?: return null
    // The coordinates go through Location.fromRadians, so this conversion takes the fields as
    // radians.
    return Location.fromRadians(lat, lon)
}

/**
 * Stateless range slider: it draws the value it is given and forwards each allowed drag change to
 * onValueChange. The caller must store the new range and pass it back, or the thumbs won't move.
 */
@Composable
fun CustomRangeSlider(
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..10f,
    value: ClosedFloatingPointRange<Float> = 1f..5f,
    startRange: ClosedFloatingPointRange<Float>? = null,
    endRange: ClosedFloatingPointRange<Float>? = null,
    onValueChange: (ClosedFloatingPointRange<Float>) -> Unit = {},
    activeTrackColor: Color = MaterialTheme.colorScheme.primary,
    inactiveTrackColorStart: Color = MaterialTheme.colorScheme.outline,
    inactiveTrackColorEnd: Color = MaterialTheme.colorScheme.outline,
    startThumbColor: Color = MaterialTheme.colorScheme.primary,
    endThumbColor: Color = MaterialTheme.colorScheme.primary,
    trackHeight: Int = 4,
) {
    // The default track colors are transparent so only the custom track below is visible.
    // thumbColor shows nothing because both thumbs are replaced.
    val colors = SliderDefaults.colors(
        thumbColor =  MaterialTheme.colorScheme.primary,
        activeTrackColor = Color.Transparent,
        inactiveTrackColor = Color.Transparent,
    )

    // Keyed on the bounds and callback so that a changed startRange, endRange or onValueChange
    // takes effect. Without keys, the remembered lambda would keep checking the first values.
    val onValueChangeChecked = remember(startRange, endRange, onValueChange) {
        { newValue: ClosedFloatingPointRange<Float> ->
            val isAllowedChange = when {
                // A change is dropped whole, not clamped: with startRange 0f..4f, dragging the
                // start thumb to 4.5 leaves the old value in place. A null range leaves that side
                // unlimited.
                startRange != null && newValue.start !in startRange -> false
                endRange != null && newValue.endInclusive !in endRange -> false
                else -> true
            }

            if (isAllowedChange) {
                onValueChange(newValue)
            }
        }
    }

    // Track layering: three boxes are stacked, and later ones are drawn on top. The full-width end
    // color comes first, then the active color from the left edge to the end thumb, then the start
    // color from the left edge to the start thumb. With valueRange 0..10 and value 2..7, the
    // active box spans 70% and the start box 20%. So 0–20% shows the start color, 20–70% the
    // active color and 70–100% the end color.
    RangeSlider(
        value = value,
        onValueChange = onValueChangeChecked,
        modifier = modifier,
        valueRange = valueRange,
        colors = colors,
        startThumb = {
            Box(
                modifier = Modifier
                    .size(4.dp, 44.dp)
                    .background(color = startThumbColor, shape = MaterialTheme.shapes.small)
            )
        },
        endThumb = {
            Box(
                modifier = Modifier
                    .size(4.dp, 44.dp)
                    .background(color = endThumbColor, shape = MaterialTheme.shapes.small)
            )
        },
        track = { sliderPositions ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(trackHeight.dp)
                    .clip(MaterialTheme.shapes.small),

            ) {
                // Inactive area when the slider is at the end
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(trackHeight.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(color = inactiveTrackColorEnd)
                )

                // Active area between thumbs
                Box(
                    modifier = Modifier
                        .fillMaxWidth(
                            (sliderPositions.activeRangeEnd - sliderPositions.valueRange.start) /
                                    (sliderPositions.valueRange.endInclusive - sliderPositions.valueRange.start)
                        )
                        .height(trackHeight.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(color = activeTrackColor)
                )

                // Inactive area when the slider is at the start
                Box(
                    modifier = Modifier
                        .fillMaxWidth(
                            (sliderPositions.activeRangeStart - sliderPositions.valueRange.start) /
                                    (sliderPositions.valueRange.endInclusive - sliderPositions.valueRange.start)
                        )
                        .height(trackHeight.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(color = inactiveTrackColorStart)
                )
            }
        }
    )
}

/**
 * Stateful overload: accepted drag positions go straight into state, so the thumbs move on their
 * own. onValueChange is called with the final range when the drag finishes. The default state is
 * remembered inside this composable, so pass one in to read or reset the range from outside.
 */
@Composable
fun CustomRangeSlider(
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..10f,
    state: MutableState<ClosedFloatingPointRange<Float>> = remember { mutableStateOf(1f..5f) },
    startRange: ClosedFloatingPointRange<Float>? = null,
    endRange: ClosedFloatingPointRange<Float>? = null,
    onValueChange: (ClosedFloatingPointRange<Float>) -> Unit = {},
    activeTrackColor: Color = MaterialTheme.colorScheme.primary,
    inactiveTrackColorStart: Color = MaterialTheme.colorScheme.outline,
    inactiveTrackColorEnd: Color = MaterialTheme.colorScheme.outline,
    startThumbColor: Color = MaterialTheme.colorScheme.primary,
    endThumbColor: Color = MaterialTheme.colorScheme.primary,
    minGap: Float = .5f,
    trackHeight: Int = 4,
) {
    // Reading state.value here subscribes this composable to the state, so each accepted drag
    // recomposes the slider.
    val value = state.value

    val colors = SliderDefaults.colors(
        thumbColor =  MaterialTheme.colorScheme.primary,
        activeTrackColor = Color.Transparent,
        inactiveTrackColor = Color.Transparent,
    )

    // Also keyed on state, so passing a different MutableState sends writes to the new one.
    val onValueChangeChecked = remember(startRange, endRange, minGap, state) {
        { newValue: ClosedFloatingPointRange<Float> ->
            val isAllowedChange = when {
                startRange != null && newValue.start !in startRange -> false
                endRange != null && newValue.endInclusive !in endRange -> false
                // Keeps the thumbs at least minGap apart. With the default 0.5, moving to 3f..3.4f
                // is rejected (gap 0.4) and the thumbs stay at their last allowed positions. A
                // range exactly minGap wide passes.
                newValue.endInclusive - newValue.start < minGap -> false
                else -> true
            }

            if (isAllowedChange) {
                state.value = newValue
            }
        }
    }

    // Reads state.value when the drag ends, which by then holds the last accepted range rather
    // than the last raw drag position.
    val onValueChangeFinishedFromState = remember(onValueChange, state) {
        {
            onValueChange(state.value)
        }
    }

    // The track is layered the same way as in the stateless overload; only the state-backed value
    // and the finish callback differ.
    RangeSlider(
        value = value,
        onValueChange = onValueChangeChecked,
        modifier = modifier,
        valueRange = valueRange,
        onValueChangeFinished = onValueChangeFinishedFromState,
        colors = colors,
        startThumb = {
            Box(
                modifier = Modifier
                    .size(4.dp, 44.dp)
                    .background(color = startThumbColor, shape = MaterialTheme.shapes.small)
            )
        },
        endThumb = {
            Box(
                modifier = Modifier
                    .size(4.dp, 44.dp)
                    .background(color = endThumbColor, shape = MaterialTheme.shapes.small)
            )
        },
        track = { sliderPositions ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(trackHeight.dp)
                    .clip(MaterialTheme.shapes.small),

                ) {
                // Inactive area when the slider is at the end
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(trackHeight.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(color = inactiveTrackColorEnd)
                )

                // Active area between thumbs
                Box(
                    modifier = Modifier
                        .fillMaxWidth(
                            (sliderPositions.activeRangeEnd - sliderPositions.valueRange.start) /
                                    (sliderPositions.valueRange.endInclusive - sliderPositions.valueRange.start)
                        )
                        .height(trackHeight.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(color = activeTrackColor)
                )

                // Inactive area when the slider is at the start
                Box(
                    modifier = Modifier
                        .fillMaxWidth(
                            (sliderPositions.activeRangeStart - sliderPositions.valueRange.start) /
                                    (sliderPositions.valueRange.endInclusive - sliderPositions.valueRange.start)
                        )
                        .height(trackHeight.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(color = inactiveTrackColorStart)
                )
            }
        }
    )
}
