package com.dalrevo.companion.utils

import java.net.URI
import java.net.URISyntaxException

/**
 * Checks of the live stream settings.
 */
object LiveStreamSettingsValidator {
    private val schemes = setOf("rtmp", "rtmps")

    /**
     * An RTMP server address: rtmp:// or rtmps://, a host, an optional port and the application
     * path (e.g. rtmp://example.com:1935/live).
     */
    fun isValidRtmpUrl(url: String): Boolean {
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            return false
        }
        return uri.scheme?.lowercase() in schemes &&
            !uri.host.isNullOrEmpty() &&
            (uri.port == -1 || uri.port in 1..65535) &&
            !uri.path.isNullOrEmpty() && uri.path.trim('/').isNotEmpty()
    }
}
