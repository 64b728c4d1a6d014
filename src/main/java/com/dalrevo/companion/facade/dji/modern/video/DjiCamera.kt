/*
 * Adapts one DJI camera to the app's Camera interface, addressed through a component index derived
 * from the given Camera.Index. Each exposed value is a flow built from a DJI camera key or from
 * the stream manager and shared in the supplied scope. Lens lists and the active lens are wrapped
 * as DjiLens. Calling setActive writes the chosen source type back to the camera, and activeLens
 * changes once the key reports the new source.
 */
package com.dalrevo.companion.facade.dji.modern.video

import android.graphics.Bitmap

import com.dalrevo.companion.facade.dji.modern.facades.msdk5.listenFrame
import com.dalrevo.companion.facade.dji.modern.vehicle.flow
import com.dalrevo.companion.facade.dji.modern.vehicle.setValue
import com.dalrevo.companion.facade.dji.modern.video.adapter.DjiSourceIndexAdapter
import com.dalrevo.facade.LensPhrase
import com.dalrevo.facade.video.Camera

import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.value.camera.CameraType
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType.*
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.manager.interfaces.IMediaDataCenter

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.WhileSubscribed
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiCamera(
    val scope: CoroutineScope,
    override val index: Camera.Index
) : Camera {

    companion object {
        private const val DefaultName = ""

        private val log: Logger = LoggerFactory.getLogger(DjiCamera::class.java)
    }

    /**
     * Koin resolves this on first access. That access happens while the constructor initialises
     * lastFrame, so IMediaDataCenter must be registered before any DjiCamera is created.
     */
    private val cameraStreamManager: ICameraStreamManager by lazy {
        val mediaDataCenter: IMediaDataCenter by KoinJavaComponent.inject(IMediaDataCenter::class.java)
        mediaDataCenter.cameraStreamManager
    }

    /**
     * Computed once, and every key read and write below uses its value.
     */
    private val componentIndex: ComponentIndexType = DjiSourceIndexAdapter.getComponentIndexType(index)

    inner class DjiLens(val lensType: CameraVideoStreamSourceType) : Camera.Lens {

        // The when is exhaustive over the enum, so a new source type breaks compilation until it
        // is mapped. UNKNOWN and DEFAULT_CAMERA show the empty default name.
        override fun displayName() = when (lensType) {
            UNKNOWN -> DefaultName
            WIDE_CAMERA -> LensPhrase.Wide.localized
            ZOOM_CAMERA -> LensPhrase.Zoom.localized
            INFRARED_CAMERA -> LensPhrase.Infrared.localized
            NDVI_CAMERA -> LensPhrase.MultispectralNDVI.localized
            DEFAULT_CAMERA -> DefaultName
            VISION_CAMERA -> LensPhrase.VisibleLight.localized
            MS_G_CAMERA -> LensPhrase.MultispectralG.localized
            MS_R_CAMERA -> LensPhrase.MultispectralR.localized
            MS_RE_CAMERA -> LensPhrase.MultispectralRE.localized
            MS_NIR_CAMERA -> LensPhrase.MultispectralNIR.localized
            POINT_CLOUD_CAMERA -> LensPhrase.PointCloud.localized
            RGB_CAMERA -> LensPhrase.MultispectralRGB.localized
        }

        override fun setActive() {
            log.debug("Lens changed to ${lensType.name}.")
            // Runs asynchronously, so setActive returns before the write completes.
            scope.launch { CameraKey.KeyCameraVideoStreamSource.setValue(componentIndex.value(), lensType) }
        }
    }

    override fun toString() = "DjiCamera(index=$index)"

    /**
     * Null frames are dropped, so the value stays null until the first real frame. Lazily keeps
     * collecting for the scope's lifetime once a first subscriber appears.
     */
    override val lastFrame: StateFlow<Bitmap?> = cameraStreamManager.listenFrame(componentIndex).filterNotNull()
        .stateIn(scope, SharingStarted.Lazily, null)

    /**
     * Replay of 1 gives late collectors the latest list. Each emission builds new DjiLens
     * instances.
     */
    override val lenses: SharedFlow<List<Camera.Lens>> = CameraKey.KeyCameraVideoStreamSourceRange.flow(componentIndex.value())
        .filterNotNull()
        .map { lenses -> lenses.map { DjiLens(it) } }
        .shareIn(scope, SharingStarted.Lazily, 1)

    /**
     * Upstream stops 5 seconds after the last collector leaves, but the last lens is kept.
     */
    override val activeLens: StateFlow<Camera.Lens?> = CameraKey.KeyCameraVideoStreamSource.flow(componentIndex.value())
        .filterNotNull()
        .map { DjiLens(it) }
        .stateIn(scope, SharingStarted.WhileSubscribed(5.seconds), null)

    // Cameras reported as not supported keep the previous name.
    override val name: StateFlow<String> = CameraKey.KeyCameraType.flow(componentIndex.value())
        .filter { it != CameraType.NOT_SUPPORTED }
        .map { DjiCameraTypeTransformer.transform(it) }
        .stateIn(scope, SharingStarted.WhileSubscribed(5.seconds), DefaultName)
}
