/*
 * Hooks a tracer into OnboardMessageChannel's input when constructed and removes it on close. For
 * each incoming frame the tracer first appends the raw bytes to the trace file. It then tries to
 * parse the frame as a data message of text type and appends that text as a line to the current
 * day's log. Both writes are synchronized on the service and skip once closed is set. Failures
 * stay inside the tracer: a failed recording is logged, and a failed parse adds no line.
 */
package com.dalrevo.facade

import com.dalrevo.skyhub.OnboardMessageChannel
import com.dalrevo.skyhub.data.SkyhubPayloadDataDecoder
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubDataMessageType
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubMessageBody
import com.dalrevo.skyhub.protocol.onboard.OnboardMessage
import org.slf4j.LoggerFactory
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Keeps the log lines a Skyhub payload reports, one file per day.
 * While it lives it also records every frame the payload sends in [TRACE_FILE_NAME], each as its
 * length (four bytes, big-endian) followed by its bytes.
 */
class SkyhubLogsService(private val directory: File) : AutoCloseable {

    @Volatile
    private var closed = false

    private val decoder = SkyhubPayloadDataDecoder()

    private val tracer = OnboardMessageChannel.Tracer { bytes ->
        runCatching { record(bytes) }.onFailure { log.warn("The Skyhub frame is not recorded.", it) }
        // A frame that cannot be parsed, or is not a text data message, gives null and adds no
        // line.
        runCatching { textOf(bytes) }.getOrNull()?.let { append(it) }
    }

    init {
        OnboardMessageChannel.inputTracer = tracer
    }

    @Synchronized
    private fun record(bytes: ByteArray) {
        if (closed) return
        directory.mkdirs()
        // Opened in append mode and closed again for each frame; a 5-byte frame adds 9 bytes, the
        // length 00 00 00 05 followed by the frame.
        DataOutputStream(FileOutputStream(File(directory, TRACE_FILE_NAME), true)).use {
            it.writeInt(bytes.size)
            it.write(bytes)
        }
    }

    private fun textOf(bytes: ByteArray): String? {
        val message = OnboardMessage.parseMessage(bytes)
        if (message.id != OnboardMessage.DATA || decoder.readDataMessageType(message.payload) != SkyhubDataMessageType.TextMessage) {
            return null
        }
        return SkyhubMessageBody.DataMessageBody.TextMessageBody().also { it.deserialize(message.payload) }.text
    }

    @Synchronized
    private fun append(line: String) {
        if (closed) return
        directory.mkdirs()
        // The day comes from the device clock in the default time zone, so lines written after
        // local midnight go to a new file.
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        File(directory, "skyhub-$day.log").appendText(line + "\n")
    }

    override fun close() {
        closed = true
        // Unhooks only if the channel still holds this tracer, so closing an older service leaves
        // a newer service's tracer in place.
        if (OnboardMessageChannel.inputTracer === tracer) OnboardMessageChannel.inputTracer = null
    }

    companion object {
        const val TRACE_FILE_NAME = "skyhub-trace-in.bin"

        private val log = LoggerFactory.getLogger(SkyhubLogsService::class.java)
    }
}
