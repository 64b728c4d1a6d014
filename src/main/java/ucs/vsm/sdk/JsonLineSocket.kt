package ucs.vsm.sdk

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A TCP connection to a ground-station server that carries one JSON object per line, each with
 * a "type". Connecting, sending and reading block: callers run them on an IO dispatcher.
 */
internal class JsonLineSocket(address: InetSocketAddress) : AutoCloseable {

    private val socket = Socket().apply {
        connect(address, CONNECT_TIMEOUT_MILLIS)
        tcpNoDelay = true
    }
    private val reader = socket.getInputStream().bufferedReader()
    private val writer = socket.getOutputStream().bufferedWriter()

    fun send(message: JsonObject) = synchronized(writer) {
        writer.write(message.toString())
        writer.newLine()
        writer.flush()
    }

    /**
     * Hands each incoming message to [handle] until the server closes the connection. Cancelling
     * the caller closes the socket, which ends the blocking read.
     */
    suspend fun readAll(handle: (JsonObject) -> Unit) = coroutineScope {
        val closer = launch {
            try {
                awaitCancellation()
            } finally {
                close()
            }
        }
        try {
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isNotBlank()) handle(Json.parseToJsonElement(line).jsonObject)
            }
        } finally {
            closer.cancel()
        }
    }

    override fun close() = socket.close()

    companion object {
        private const val CONNECT_TIMEOUT_MILLIS = 5_000
    }
}

internal val JsonObject.type: String?
    get() = this["type"]?.jsonPrimitive?.content
