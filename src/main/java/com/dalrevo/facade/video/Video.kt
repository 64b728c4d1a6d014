package com.dalrevo.facade.video

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The aircraft's video feeds.
 */
interface Video : AutoCloseable {

    val availableCameras: SharedFlow<List<Camera>>

    /**
     * Shows the feed of camera [cameraIndex] on [view]; a null view shows nothing.
     */
    suspend fun startStream(cameraIndex: Camera.Index, view: View?, context: Context)

    fun stopStreamIfAny(cameraIndex: Camera.Index, surface: Surface)

    /**
     * A drawing surface of the given size in pixels.
     */
    class View(val surface: Surface, val width: Int, val height: Int)
}

/**
 * A camera of the aircraft: its last frame, lenses and name.
 */
interface Camera {
    val index: Index
    val lastFrame: StateFlow<Bitmap?>
    val lenses: SharedFlow<List<Lens>>
    val activeLens: StateFlow<Lens?>
    val name: StateFlow<String>

    /**
     * Where a camera sits on the aircraft.
     */
    enum class Index { LeftOrMain, Right, Up, FPV, Port1 }

    interface Lens {
        fun displayName(): String

        fun setActive()
    }
}
