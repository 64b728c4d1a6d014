/*
 * Wraps the DJI MSDK live stream manager behind the LiveStream interface and exposes status,
 * source, quality and bitrate as state flows. Each command method takes a shared mutex and calls
 * the SDK first. It updates its own flow only after that call returns, and on failure it sets an
 * Error status and rethrows. A collector launched at construction turns SDK status events into
 * Live or Reconnecting without taking the lock. close stops any active stream through a callback,
 * forces Offline and cancels the scope, which ends event collection.
 */
package com.dalrevo.companion.facade.dji.modern.stream

import com.dalrevo.companion.facade.dji.modern.facades.msdk5.LiveStreamEvent
import com.dalrevo.companion.facade.dji.modern.facades.msdk5.listenStatus
import com.dalrevo.companion.facade.dji.modern.facades.msdk5.startStreaming
import com.dalrevo.companion.facade.dji.modern.facades.msdk5.stopStreaming
import com.dalrevo.companion.facade.dji.modern.stream.adapters.DjiLiveStreamAdapter
import com.dalrevo.companion.facade.dji.modern.stream.adapters.DjiLiveStreamAdapter.Companion.toBitrate
import com.dalrevo.companion.facade.dji.modern.stream.adapters.DjiLiveStreamAdapter.Companion.toBps
import com.dalrevo.companion.facade.dji.modern.stream.adapters.DjiLiveStreamAdapter.Companion.toDjiQuality
import com.dalrevo.companion.facade.dji.modern.stream.adapters.DjiLiveStreamAdapter.Companion.toQuality
import com.dalrevo.companion.facade.dji.modern.video.adapter.DjiSourceIndexAdapter
import com.dalrevo.facade.DjiPhrase
import com.dalrevo.facade.stream.LiveStream
import com.dalrevo.facade.stream.LiveStream.Bitrate
import com.dalrevo.facade.stream.LiveStream.Quality
import com.dalrevo.facade.stream.LiveStream.Status
import com.dalrevo.facade.video.Camera
import com.dalrevo.facades.dji.msdk5.DJIError
import com.dalrevo.facades.dji.msdk5.ErrorCodes
import com.dalrevo.vsm.telemetry.VehicleLog
import com.dalrevo.vsm.telemetry.VehicleLog.Source

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.ErrorType
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.livestream.LiveStreamSettings
import dji.v5.manager.datacenter.livestream.LiveStreamType
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode
import dji.v5.manager.datacenter.livestream.settings.RtmpSettings
import dji.v5.manager.interfaces.ILiveStreamManager
import dji.v5.manager.interfaces.IMediaDataCenter

import java.util.concurrent.CancellationException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiLiveStream private constructor(private val vehicleLog: VehicleLog) : LiveStream {
    /**
     * Only logs. A failure in the status collector coroutine is therefore recorded here instead of
     * reaching the thread's default handler.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            log.error("Uncaught exception in Live Stream coroutine scope.", exception)
        }
    }
    /**
     * SupervisorJob keeps a failing child from cancelling the scope. The scope is cancelled only
     * in close.
     */
    private val coroutineScope = CoroutineScope(
        context = Dispatchers.Default + SupervisorJob() + exceptionHandler
    )

    /**
     * Resolved through Koin on first use. The property initializers below read it during
     * construction, so the IMediaDataCenter binding must already be available when create is
     * called.
     */
    private val liveStreamManager: ILiveStreamManager by lazy {
        val mediaDataCenter: IMediaDataCenter by KoinJavaComponent.inject(IMediaDataCenter::class.java)
        mediaDataCenter.liveStreamManager
    }

    // Serializes control-plane mutations (start/stop/setSource/setQuality/setBitrate).
    // Status events are handled by onLiveStreamEvent directly, without taking the lock.
    private val commandMutex = Mutex()

    private val _status = MutableStateFlow<Status>(Status.Offline)
    override val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * Starts from the SDK's current camera index. It stays null when the adapter cannot map that
     * index.
     */
    private val sourceIndex = MutableStateFlow<Camera.Index?>(DjiSourceIndexAdapter.getSourceIndexOrNull(liveStreamManager.cameraIndex))
    override val source: StateFlow<Camera.Index?> = sourceIndex.asStateFlow()

    private val _quality = MutableStateFlow<Quality?>(liveStreamManager.liveStreamQuality?.toQuality())
    override val quality: StateFlow<Quality?> = _quality.asStateFlow()

    /**
     * Combines the SDK's bitrate mode with its raw bitrate value. The flow is null when the SDK
     * reports no mode.
     */
    private val _bitrate = MutableStateFlow<Bitrate?>(liveStreamManager.liveVideoBitrateMode?.toBitrate(liveStreamManager.liveVideoBitrate))
    override val bitrate: StateFlow<Bitrate?> = _bitrate.asStateFlow()

    /**
     * Runs after all property initializers, so every flow exists before the first event arrives.
     */
    init {
        coroutineScope.launch {
            liveStreamManager.listenStatus().collect { onLiveStreamEvent(it) }
        }
    }

    /**
     * Returns silently when the status is Connecting, Live or Reconnecting. start never sets Live
     * itself; Live only comes from a status event with isStreaming set.
     */
    override suspend fun start(configuration: LiveStream.Configuration) {
        commandMutex.withLock {
            val current = _status.value
            // A stream is only started from the Offline or Error state.
            if (current !is Status.Offline && current !is Status.Error) return
            log.debug("Starting live stream to '{}'.", configuration.rtmpUrl)
            // Set before the SDK calls. From Connecting, a non-streaming status event moves to
            // Reconnecting instead of being ignored.
            _status.value = Status.Connecting
            try {
                val settings = LiveStreamSettings.Builder()
                    .setLiveStreamType(LiveStreamType.RTMP)
                    .setRtmpSettings(
                        RtmpSettings.Builder()
                            .setUrl(configuration.rtmpUrl)
                            .build()
                    )
                    .build()
                // Settings must be applied before startStreaming, which uses whatever settings the
                // manager currently holds.
                liveStreamManager.setLiveStreamSettings(settings)
                liveStreamManager.startStreaming()
            } catch (ex: CancellationException) {
                // Cancellation is rethrown without being reported as an error.
                throw ex
            } catch (ex: DJIError) {
                // A DJIError is translated through userMessage, while other throwables use
                // localizedMessage, which may be null. In every case the status becomes Error,
                // which allows start to run again, and the exception reaches the caller.
                log.error("Failed to start live stream.", ex)
                reportError(ex.error.userMessage())
                throw ex
            } catch (ex: Throwable) {
                log.error("Failed to start live stream.", ex)
                reportError(ex.localizedMessage)
                throw ex
            }
        }
    }

    /**
     * Does nothing only when Offline; from Error it still calls stopStreaming. If stopping throws,
     * the status is left unchanged and no Error is reported.
     */
    override suspend fun stop() {
        commandMutex.withLock {
            if (_status.value is Status.Offline) return
            try {
                liveStreamManager.stopStreaming()
                // Explicit transition to Offline.
                _status.value = Status.Offline
                vehicleLog.i("Live streaming stopped", Source.Vsm)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                log.error("Failed to stop live stream cleanly.", ex)
                throw ex
            }
        }
    }

    /**
     * Not gated on status, so it can run while live. If the SDK call fails, the source flow keeps
     * its previous value and the status becomes Error.
     */
    override suspend fun setSource(index: Camera.Index) {
        commandMutex.withLock {
            try {
                liveStreamManager.setCameraIndex(DjiSourceIndexAdapter.getComponentIndexType(index))
                sourceIndex.value = index
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                log.error("Failed to switch live stream source.", ex)
                reportError(ex.localizedMessage)
                throw ex
            }
        }
    }

    override suspend fun setQuality(quality: Quality) {
        commandMutex.withLock {
            try {
                // The flow changes only after the SDK accepts the new quality.
                liveStreamManager.setLiveStreamQuality(quality.toDjiQuality())
                _quality.value = quality
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                log.error("Failed to change live stream quality.", ex)
                reportError(ex.localizedMessage)
                throw ex
            }
        }
    }

    /**
     * For Manual, the mode is switched before the rate in bits per second is written. The flow
     * changes only after both calls return.
     */
    override suspend fun setBitrate(bitrate: Bitrate) {
        commandMutex.withLock {
            try {
                when (bitrate) {
                    Bitrate.Auto -> {
                        liveStreamManager.setLiveVideoBitrateMode(LiveVideoBitrateMode.AUTO)
                        _bitrate.value = bitrate
                    }
                    is Bitrate.Manual -> {
                        liveStreamManager.setLiveVideoBitrateMode(LiveVideoBitrateMode.MANUAL)
                        liveStreamManager.setLiveVideoBitrate(bitrate.toBps())
                        _bitrate.value = bitrate
                    }
                }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                log.error("Failed to change live stream bitrate.", ex)
                reportError(ex.localizedMessage)
                throw ex
            }
        }
    }

    /**
     * Not suspending and does not take commandMutex. stopStream is callback-based, so close
     * returns before the SDK confirms, and a failure is only logged.
     */
    override fun close() {
        if (liveStreamManager.isStreaming) {
            liveStreamManager.stopStream(object : CommonCallbacks.CompletionCallback {
                override fun onSuccess() = Unit
                override fun onFailure(error: IDJIError) {
                    log.error("Failed to stop live stream on disconnect: {}.", error.description())
                }
            })
        }
        // Set unconditionally so observers see Offline even if the asynchronous stop later fails.
        _status.value = Status.Offline
        // Cancelling ends the listenStatus collection, so no events reach onLiveStreamEvent after
        // this.
        coroutineScope.cancel()
    }

    /**
     * Runs on the collector coroutine on Dispatchers.Default, concurrently with command methods.
     */
    private fun onLiveStreamEvent(event: LiveStreamEvent) {
        when (event) {
            is LiveStreamEvent.StatusUpdate -> {
                val metrics = DjiLiveStreamAdapter.getMetrics(event.status)
                val old = _status.value
                // Example: from Connecting, a non-streaming update gives Reconnecting and logs a
                // warning once. A later streaming update gives Live and logs "started". Further
                // streaming updates only refresh metrics without logging again.
                if (event.status.isStreaming) {
                    _status.value = Status.Live(metrics)
                    if (old !is Status.Live) vehicleLog.i("Live streaming started", Source.Vsm)
                } else if (old !is Status.Offline && old !is Status.Error) {
                    // Status updates that arrive while offline or after an error are ignored, so
                    // start() can run again.
                    _status.value = Status.Reconnecting(metrics)
                    if (old !is Status.Reconnecting) vehicleLog.w("Live streaming reconnecting", Source.Vsm)
                }
            }
            is LiveStreamEvent.Failure -> {
                // Failure events set Error whatever the current status, including Offline. The
                // message is null when the event carries no error.
                val message = event.error?.userMessage()
                log.error("Live stream error: {}.", message)
                reportError(message)
            }
        }
    }

    private fun reportError(message: String?) {
        _status.value = Status.Error(message)
        vehicleLog.e("Live streaming error: $message", Source.Vsm)
    }

    // Maps known MSDK error codes to localized phrases, otherwise uses the SDK description.
    private fun IDJIError.userMessage(): String {
        val type: ErrorType = errorType()
        val code = errorCode()
        // The lookup key is the error type and code joined by a dot, compared as a string against
        // the ErrorCodes constants.
        return when ("$type.$code") {
            ErrorCodes.LIVESTREAM_NETWORK_ERROR_CODE -> DjiPhrase.LiveStreamNetworkError.localized
            ErrorCodes.LIVESTREAM_UNKNOWN_ERROR_CODE -> DjiPhrase.LiveStreamUnknownError.localized
            else -> description()
        }
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(DjiLiveStream::class.java)

        /**
         * Creates a new DJI live stream controller.
         *
         * @param vehicleLog The vehicle log to report stream events to.
         * @return A new [LiveStream] instance.
         */
        fun create(vehicleLog: VehicleLog): LiveStream {
            // Each call builds a separate instance with its own scope and status collector, which
            // keeps running until close is called.
            return DjiLiveStream(vehicleLog)
        }
    }
}
