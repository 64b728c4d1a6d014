/*
 * Converts between the DJI SDK's live-stream types and the app's LiveStream model: status
 * snapshots become Metrics, quality enums map both ways, and bitrate modes become Auto or Manual
 * bitrates in Mbps. Every helper is a stateless companion member, and the extension functions need
 * the companion in scope to be called.
 */
package com.dalrevo.companion.facade.dji.modern.stream.adapters

import com.dalrevo.facade.stream.LiveStream
import dji.v5.manager.datacenter.livestream.LiveStreamStatus
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode
import dji.v5.manager.datacenter.livestream.StreamQuality
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiLiveStreamAdapter {
    companion object {
        private const val BPS_IN_MBPS = 1e6
        private const val KBPS_IN_MBPS = 1e3

        val log: Logger = LoggerFactory.getLogger(DjiLiveStreamAdapter::class.java)

        /**
         * Divides vbps by 1000, so 4500 becomes 4.5 Mbps; fps, packet loss and rtt pass through
         * unchanged.
         */
        fun getMetrics(status: LiveStreamStatus) = LiveStream.Metrics(
            fps = status.fps,
            bitrateMbps = status.vbps / KBPS_IN_MBPS,
            packetLossRate = status.packetLoss,
            latencyMs = status.rtt
        )

        fun LiveStream.Quality.toDjiQuality() = when (this) {
            LiveStream.Quality.SD -> StreamQuality.SD
            LiveStream.Quality.HD -> StreamQuality.HD
            LiveStream.Quality.FULL_HD -> StreamQuality.FULL_HD
            LiveStream.Quality.ORIGINAL -> StreamQuality.ORIGINAL
        }

        /**
         * UNKNOWN gives null after a debug log, so the result type is nullable.
         */
        fun StreamQuality.toQuality() = when(this) {
            StreamQuality.SD -> LiveStream.Quality.SD
            StreamQuality.HD -> LiveStream.Quality.HD
            StreamQuality.FULL_HD -> LiveStream.Quality.FULL_HD
            StreamQuality.ORIGINAL -> LiveStream.Quality.ORIGINAL
            StreamQuality.UNKNOWN -> null.also {
                log.debug("Unknown DJI stream quality: {}.", this)
            }
        }

        /**
         * The bps argument is used only for MANUAL, where 2500000 becomes Manual(2.5). UNKNOWN
         * gives null.
         */
        fun LiveVideoBitrateMode.toBitrate(bps: Int) = when (this) {
            LiveVideoBitrateMode.AUTO -> LiveStream.Bitrate.Auto
            LiveVideoBitrateMode.MANUAL -> LiveStream.Bitrate.Manual(
                bps / BPS_IN_MBPS
            )
            LiveVideoBitrateMode.UNKNOWN -> null.also {
                log.debug("Unknown DJI stream bitrate mode: {}.", this)
            }
        }

        /**
         * Reverses toBitrate, so 2.5 becomes 2500000. toInt drops fractional bps and saturates at
         * Int.MAX_VALUE.
         */
        fun LiveStream.Bitrate.Manual.toBps() = (value * BPS_IN_MBPS).toInt()
    }
}
