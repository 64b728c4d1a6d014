/*
 * Tracks which cameras the aircraft offers and routes their video streams to surfaces.
 * Construction registers a listener with the camera stream manager. Each update rebuilds the
 * camera list as DjiCamera objects that all share one coroutine scope, and the list is published
 * through a state flow. startStream attaches a view's surface to a camera's stream and
 * stopStreamIfAny detaches a surface. close empties the list, unregisters the listener and cancels
 * the shared scope.
 */
package com.dalrevo.companion.facade.dji.modern.video

import android.content.Context
import android.view.Surface
import com.dalrevo.companion.facade.dji.modern.video.adapter.DjiSourceIndexAdapter
import com.dalrevo.facade.video.Camera
import com.dalrevo.facade.video.Video
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.v5.manager.interfaces.ICameraStreamManager
import dji.v5.manager.interfaces.IMediaDataCenter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiVideo : Video {

    companion object {

        val log: Logger = LoggerFactory.getLogger(DjiVideo::class.java)

        fun create(): Video {
            return DjiVideo()
        }
    }

    /**
     * Logs exceptions that escape coroutines in the scope instead of passing them to the thread's
     * default handler; because of SupervisorJob, one failing child leaves its siblings running.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        log.error("Unhandled video channel exception caught.", exception)
    }

    private val coroutineScope: CoroutineScope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() + exceptionHandler
    )

    private val _availableCameras = MutableStateFlow<List<DjiCamera>>(emptyList())

    /**
     * Backed by a StateFlow, so a new collector gets the current list at once, and a list equal to
     * the previous one is not emitted again.
     */
    override val availableCameras: SharedFlow<List<Camera>> = _availableCameras.asSharedFlow()

    /**
     * Declared lazy, but init reads it, so the Koin lookup still happens during construction.
     */
    private val cameraStreamManager: ICameraStreamManager by lazy {
        KoinJavaComponent.inject<IMediaDataCenter>(IMediaDataCenter::class.java).value.cameraStreamManager
    }

    private val cameraUpdatedListener = object : ICameraStreamManager.AvailableCameraUpdatedListener {

        override fun onAvailableCameraUpdated(indexTypes: List<ComponentIndexType?>) {
            log.debug("Available cameras updated: {}.", indexTypes)

            // Every update replaces the whole list with fresh DjiCamera objects; for example, two
            // indices plus one null give two cameras.
            _availableCameras.update {
                it.toMutableList().apply {
                    clear()

                    indexTypes
                        .filterNotNull()
                        .forEach {
                            // An index the adapter cannot map is logged and skipped, so the rest
                            // of the update still goes through.
                            try {
                                val sourceIndex = DjiSourceIndexAdapter.getSourceIndex(it)

                                add(DjiCamera(coroutineScope, sourceIndex))
                            } catch (t: Throwable) {
                                log.error("Failed to get source index: ${t.localizedMessage}.")
                            }
                        }
                }
            }
        }

        // Changes to whether streams are enabled are ignored.
        override fun onCameraStreamEnableUpdate(cameraStreamEnableMap: Map<ComponentIndexType?, Boolean?>) {
        }
    }

    init {
        log.info("Video object created. Listening for available video channels.")

        cameraStreamManager.addAvailableCameraUpdatedListener(cameraUpdatedListener)
    }

    override suspend fun startStream(cameraIndex: Camera.Index, view: Video.View?, context: Context) {
        val componentIndexType = DjiSourceIndexAdapter.getComponentIndexType(cameraIndex)

        // A null view attaches nothing and logs nothing, though the index was still converted
        // above.
        view?.also {
            cameraStreamManager.putCameraStreamSurface(
                componentIndexType,
                view.surface,
                view.width,
                view.height,
                ICameraStreamManager.ScaleType.FIX_XY
            )

            log.debug("Stream started for {}.", componentIndexType)
        }
    }

    /**
     * Only the surface decides what is removed; cameraIndex appears only in the log.
     */
    override fun stopStreamIfAny(cameraIndex: Camera.Index, surface: Surface) {
        cameraStreamManager.removeCameraStreamSurface(surface)

        log.debug("Stream stopped for {}.", cameraIndex)
    }

    override fun close() {
        log.debug("Disconnect. Clearing available video channels.")

        // The list is emptied before the listener is removed, so collectors see no cameras from
        // then on.
        _availableCameras.value = listOf()

        cameraStreamManager.removeAvailableCameraUpdatedListener(cameraUpdatedListener)

        // This stops every coroutine in the shared scope, including any that the cameras launched
        // with it.
        coroutineScope.cancel()

        log.debug("Video object destroyed.")
    }
}
