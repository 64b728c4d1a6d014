/*
 * Sends JSON discovery messages over one broadcast-enabled UDP socket and turns incoming replies
 * into a shared flow of sender-and-object pairs. A daemon thread started at construction blocks on
 * receive until close() shuts the socket. send reads the destination from the preferences store on
 * every call, so a changed address applies to the next message.
 */
package com.dalrevo.companion

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dalrevo.companion.datastore.PreferencesConstants
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import timber.log.Timber

/**
 * The datagram link on which the app finds UgCS servers: one UDP socket that sends JSON messages
 * to the discovery address of the settings ([PreferencesConstants.ucsDiscoveryAddress]) and
 * receives the servers' answers.
 */
class NetworkService(private val dataStore: DataStore<Preferences>) : AutoCloseable {

    /**
     * sender is the packet's source address; message is the whole datagram parsed as one JSON
     * object.
     */
    data class Datagram(val sender: InetAddress, val message: JsonObject)

    /**
     * Bound to a free local port; broadcast must be on for a broadcast discovery address to be
     * sent to.
     */
    private val socket = DatagramSocket().apply { broadcast = true }

    /**
     * tryEmit on the receiver thread never suspends: with 64 slots and DROP_OLDEST, a slow
     * collector loses the oldest datagrams instead of stalling reception.
     */
    private val mutableDatagrams = MutableSharedFlow<Datagram>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val datagrams: SharedFlow<Datagram> = mutableDatagrams.asSharedFlow()

    init {
        thread(isDaemon = true, name = "ucs-discovery-receiver") {
            // One buffer is reused for every packet; a datagram longer than 4096 bytes is cut
            // short and then usually fails to parse.
            val buffer = ByteArray(MAX_DATAGRAM_SIZE)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    // A payload that is not JSON, or is JSON but not an object, throws and is
                    // logged by the generic catch below.
                    val message = Json.parseToJsonElement(String(packet.data, 0, packet.length)).jsonObject
                    mutableDatagrams.tryEmit(Datagram(packet.address, message))
                } catch (e: SocketException) {
                    // closed
                } catch (e: Exception) {
                    Timber.w("Ignoring a malformed datagram: %s", e.message)
                }
            }
        }
    }

    /**
     * The discovery address of the settings ("host:port").
     */
    private suspend fun discoveryAddress(): InetSocketAddress = withContext(Dispatchers.IO) {
        val setting = dataStore.data.first()[PreferencesConstants.ucsDiscoveryAddress]
        if (setting.isNullOrBlank()) {
            // A missing or blank setting falls back to this device's loopback on port 47210.
            InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_DISCOVERY_PORT)
        } else {
            InetSocketAddress(setting.substringBeforeLast(':'), setting.substringAfterLast(':').toInt())
        }
    }

    suspend fun send(message: JsonObject) {
        val address = discoveryAddress()
        val bytes = message.toString().encodeToByteArray()
        withContext(Dispatchers.IO) {
            socket.send(DatagramPacket(bytes, bytes.size, address))
        }
    }

    override fun close() = socket.close()

    companion object {
        const val DEFAULT_DISCOVERY_PORT = 47210
        private const val MAX_DATAGRAM_SIZE = 4096
    }
}
