package com.dalrevo.companion.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.widgets.map.MapWidget
import com.dalrevo.companion.widgets.video.VideoWidget
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.video.Camera
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import org.koin.compose.koinInject

/** The widgets of the main screen: the aircraft's camera video and the map. */
enum class WidgetType { Video, Map }

/**
 * Which widget fills the screen (the master); the other one is the primary compact widget.
 */
class WidgetFocusRequester {

    private val mutableMaster = MutableStateFlow(WidgetType.Video)

    val master: StateFlow<WidgetType> = mutableMaster.asStateFlow()

    /** Makes the map the master widget, e.g. to pick a waypoint on it. */
    fun expandMap() {
        mutableMaster.value = WidgetType.Map
    }

    /** Swaps the master and the primary compact widget. */
    fun swap() {
        mutableMaster.value = if (mutableMaster.value == WidgetType.Video) WidgetType.Map else WidgetType.Video
    }
}

/** The master widget, filling the screen. */
@Composable
fun MasterWidget(modifier: Modifier = Modifier, requester: WidgetFocusRequester = koinInject()) {
    val master by requester.master.collectAsState()
    Box(modifier = modifier.fillMaxSize()) {
        WidgetContent(master, cameraPosition = 0, isMaster = true)
    }
}

/** The primary compact widget, at the bottom start: the widget that is not the master; a tap swaps the two. */
@Composable
fun PrimaryCompactWidget(modifier: Modifier = Modifier, requester: WidgetFocusRequester = koinInject()) {
    val master by requester.master.collectAsState()
    val compact = if (master == WidgetType.Video) WidgetType.Map else WidgetType.Video
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
        Box(
            modifier = Modifier
                .padding(8.dp)
                .size(width = 200.dp, height = 120.dp)
                .clickable { requester.swap() }
        ) {
            WidgetContent(compact, cameraPosition = 0, isMaster = false)
        }
    }
}

/** The secondary compact widget, at the bottom end: the aircraft's second camera, while it has one. */
@Composable
fun SecondaryCompactWidget(modifier: Modifier = Modifier, rcLink: RcLink = koinInject()) {
    val cameras by remember(rcLink) { availableCameras(rcLink) }.collectAsState(emptyList())
    if (cameras.size < 2) return
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
        Box(modifier = Modifier.padding(8.dp).size(width = 200.dp, height = 120.dp)) {
            WidgetContent(WidgetType.Video, cameraPosition = 1, isMaster = false)
        }
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
private fun availableCameras(rcLink: RcLink): Flow<List<Camera>> =
    rcLink.listenAircraft().flatMapLatest { it?.video?.availableCameras ?: flowOf(emptyList()) }

/** The content of a widget: the map, or the feed of camera [cameraPosition]. */
@Composable
private fun WidgetContent(type: WidgetType, cameraPosition: Int, isMaster: Boolean) {
    when (type) {
        WidgetType.Map -> MapWidget(isMaster)
        WidgetType.Video -> VideoWidget(cameraPosition, isMaster)
    }
}
