/*
 * Shows one of the aircraft's camera feeds, looked up by its position in the video's camera list,
 * inside a black box. VideoWidget resolves the aircraft, the video and the camera from the link's
 * flows. CameraFeed then layers a SurfaceView that drives the video stream, with the camera's last
 * frame or a state text on top, plus the camera's name. Only the master instance adds the obstacle
 * ring, the lens buttons and the live stream panel, each collecting its own state. hadCamera is
 * kept across recompositions to tell a lost camera from one that was never seen.
 */
package com.dalrevo.companion.widgets.video

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalrevo.companion.widgets.obstacle.ObstacleHorizontalSensorWidget
import com.dalrevo.companion.widgets.stream.LiveStreamWidget
import com.dalrevo.facade.CameraPhrase
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.video.Camera
import com.dalrevo.facade.video.Video
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The feed of the aircraft's camera at [cameraPosition] (in the order the aircraft lists them):
 * its surface, the last frame over it, its name and, until a frame comes, its state. As the master
 * widget it also offers the camera's lenses, its live stream and the obstacle sensors.
 */
@Composable
fun VideoWidget(cameraPosition: Int, isMaster: Boolean, modifier: Modifier = Modifier, rcLink: RcLink = koinInject()) {
    // remember keeps the same flow across recompositions, so collection is not restarted on each
    // one; only a different link gives a new flow.
    val aircraft by remember(rcLink) { rcLink.listenAircraft() }.collectAsState(null)
    val video = aircraft?.video
    // Keyed on video, so another video gets its own camera list; without a video the list is
    // empty, and a position past the end gives a null camera below.
    val cameras by remember(video) { video?.availableCameras ?: flowOf(emptyList()) }.collectAsState(emptyList())
    val camera = cameras.getOrNull(cameraPosition)
    var hadCamera by remember { mutableStateOf(false) }
    // Set once a camera has been seen and not cleared afterwards, so a later null camera reads as
    // ConnectionLost rather than NoStream.
    LaunchedEffect(camera) { if (camera != null) hadCamera = true }

    Box(modifier = modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        if (video == null || camera == null) {
            StateText(if (hadCamera) CameraPhrase.ConnectionLost else CameraPhrase.NoStream)
        } else {
            CameraFeed(video, camera, isMaster)
        }
    }
}

/** The camera's surface, its last frame or its state, its name; lenses, stream and obstacles in the master widget. */
@Composable
private fun BoxScope.CameraFeed(video: Video, camera: Camera, isMaster: Boolean) {
    // The AndroidView factory and its callbacks capture video and index once, so key rebuilds the
    // SurfaceView when either changes; without it the old callbacks would keep serving the
    // previous camera.
    key(video, camera) { CameraSurface(video, camera.index) }
    val frame by camera.lastFrame.collectAsState()
    val name by camera.name.collectAsState()
    // The camera's own name wins, and an empty name falls back to the localized phrase for its
    // index.
    val label = name.ifEmpty { camera.index.phrase().localized }
    // Copied to a local so the null check can smart-cast, which a delegated property does not
    // allow.
    val current = frame
    // The frame image is laid after the surface in the Box, so it covers the surface whenever a
    // frame exists; until then the state text sits over it.
    if (current != null) {
        Image(current.asImageBitmap(), contentDescription = label, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
    } else {
        StateText(CameraPhrase.Initializing)
    }

    if (isMaster) {
        // Centred in the Box over the feed, while the name, lenses and stream panel stack at the
        // left edge.
        ObstacleHorizontalSensorWidget()
        Column(
            modifier = Modifier.align(Alignment.CenterStart).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(label, color = Color.White, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { Lenses(camera) }
            LiveStreamWidget(camera.index)
        }
    } else {
        Text(label, color = Color.White, style = MaterialTheme.typography.bodySmall, modifier = Modifier.align(Alignment.TopStart).padding(4.dp))
    }
}

/** The camera's lenses by name; the active one is filled, a tap on another makes it active. */
@Composable
private fun Lenses(camera: Camera) {
    val lenses by camera.lenses.collectAsState(emptyList())
    val active by camera.activeLens.collectAsState()
    // Lenses with an empty display name are skipped, and the active lens is matched by display
    // name, so two lenses sharing a name both show as active.
    lenses.filter { it.displayName().isNotEmpty() }.forEach { lens ->
        if (lens.displayName() == active?.displayName()) {
            // The active lens's button does nothing when tapped.
            Button(onClick = {}) { Text(lens.displayName()) }
        } else {
            OutlinedButton(onClick = { lens.setActive() }) { Text(lens.displayName(), color = Color.White) }
        }
    }
}

/** A drawing surface that shows camera [index]'s feed while it exists. */
@Composable
private fun CameraSurface(video: Video, index: Camera.Index) {
    val scope = rememberCoroutineScope()
    AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
        SurfaceView(context).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) = Unit

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    // Every size or format change starts the stream again with the new surface
                    // size, each time in a new coroutine of the composable's scope, which is
                    // cancelled when CameraSurface leaves the composition.
                    scope.launch { video.startStream(index, Video.View(holder.surface, width, height), context) }
                }

                // Stops this index's stream for this surface when the surface goes, so a
                // re-created surface starts over through surfaceChanged.
                override fun surfaceDestroyed(holder: SurfaceHolder) = video.stopStreamIfAny(index, holder.surface)
            })
        }
    })
}

@Composable
private fun StateText(phrase: CameraPhrase) {
    Text(phrase.localized, color = Color.White, style = MaterialTheme.typography.bodyMedium)
}

/**
 * These phrases serve as camera names when a camera reports none; the when has no else branch, so
 * a new index needs a phrase here before this compiles.
 */
private fun Camera.Index.phrase(): CameraPhrase = when (this) {
    Camera.Index.LeftOrMain -> CameraPhrase.LeftOrMain
    Camera.Index.Right -> CameraPhrase.Right
    Camera.Index.Up -> CameraPhrase.Up
    Camera.Index.FPV -> CameraPhrase.FPV
    Camera.Index.Port1 -> CameraPhrase.Port1
}
