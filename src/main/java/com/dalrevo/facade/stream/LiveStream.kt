package com.dalrevo.facade.stream

import com.dalrevo.facade.video.Camera
import kotlinx.coroutines.flow.StateFlow

/**
 * Live streaming of a camera feed to an RTMP server.
 */
interface LiveStream : AutoCloseable {

    val status: StateFlow<Status>
    val source: StateFlow<Camera.Index?>
    val quality: StateFlow<Quality?>
    val bitrate: StateFlow<Bitrate?>

    suspend fun start(configuration: Configuration)

    suspend fun stop()

    suspend fun setSource(index: Camera.Index)

    suspend fun setQuality(quality: Quality)

    suspend fun setBitrate(bitrate: Bitrate)

    /**
     * Where to stream: the RTMP URL (with the stream key).
     */
    data class Configuration(val rtmpUrl: String)

    enum class Quality { SD, HD, FULL_HD, ORIGINAL }

    sealed class Bitrate {
        data object Auto : Bitrate()

        /**
         * A fixed bitrate in Mbps.
         */
        data class Manual(val value: Double) : Bitrate()
    }

    /**
     * Stream figures: frames per second, video bitrate in Mbps, packet loss rate and round-trip
     * latency in milliseconds.
     */
    data class Metrics(val fps: Int, val bitrateMbps: Double, val packetLossRate: Float, val latencyMs: Int)

    sealed class Status {
        data object Offline : Status()
        data object Connecting : Status()
        data class Live(val metrics: Metrics) : Status()
        data class Reconnecting(val metrics: Metrics) : Status()
        data class Error(val message: String?) : Status()
    }
}
