/*
 * Turns the camera stream manager's frame callbacks for one camera into a flow of RGB bitmaps,
 * registering a listener when collection starts and removing it when collection ends.
 */
package com.dalrevo.companion.facade.dji.modern.facades.msdk5

import android.graphics.Bitmap
import com.google.android.renderscript.Toolkit
import com.google.android.renderscript.YuvFormat
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.manager.interfaces.ICameraStreamManager.CameraFrameListener
import dji.v5.manager.interfaces.ICameraStreamManager.FrameFormat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun ICameraStreamManager.listenFrame(
    index: ComponentIndexType
): Flow<Bitmap> = callbackFlow {
    // Frames are requested as NV21 and converted to RGB bitmaps
    val frameListener = CameraFrameListener { frameData, _, _, width, height, _ ->
        val bitmap = Toolkit.yuvToRgbBitmap(frameData!!, width, height, YuvFormat.NV21)
        // trySendBlocking blocks the SDK callback thread while the flow buffer is full, so a slow
        // collector delays frame delivery and frames are not dropped.
        trySendBlocking(bitmap)
    }
    addFrameListener(index, FrameFormat.NV21, frameListener)
    awaitClose { removeFrameListener(frameListener) }
}
