/*
 * Turns "ucs_announcement" datagrams into a live list of UgCS servers. One coroutine records when
 * each server was last heard; another wakes every advertisement period and removes entries older
 * than the timeout. Both go through update(), which changes the map and republishes its keys under
 * one lock.
 */
package com.dalrevo.companion.discovery

import com.dalrevo.companion.NetworkService
import com.dalrevo.companion.utils.log.logErrors
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import ucs.vsm.sdk.PeerVersion

/**
 * A UgCS server found on the network: where its sessions are served, its name and its version
 * (null when it gave none that reads as major.minor.patch).
 */
data class UcsServer(val address: InetSocketAddress, val name: String, val version: PeerVersion?) {
    /**
     * Uses hostString, so building the text needs no name lookup.
     */
    val host: String
        get() = "${address.hostString}:${address.port}"
}

/**
 * Keeps the UgCS servers that answered the advertisements lately ([servers], in the order they
 * were first heard); a server that stays silent for [TIMEOUT_MILLIS] is dropped.
 */
class UcsDiscoveringService(networkService: NetworkService) : AutoCloseable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    /**
     * Insertion-ordered, so hearing a server again updates its time without moving it; the key is
     * the whole UcsServer, so a changed name or version counts as a new server.
     */
    private val lastHeard = LinkedHashMap<UcsServer, Long>()

    private val mutableServers = MutableStateFlow<List<UcsServer>>(emptyList())
    val servers: StateFlow<List<UcsServer>> = mutableServers.asStateFlow()

    init {
        scope.launch {
            networkService.datagrams.collect { datagram ->
                val message = datagram.message
                // Datagrams of any other type are ignored.
                if (message["type"]?.jsonPrimitive?.content == "ucs_announcement") {
                    // The server address is the datagram's sender combined with the announced
                    // "port", which must be present.
                    val server = UcsServer(
                        InetSocketAddress(datagram.sender, message.getValue("port").jsonPrimitive.int),
                        message["name"]?.jsonPrimitive?.content.orEmpty(),
                        message["version"]?.jsonPrimitive?.content?.let(::parseVersion)
                    )
                    update { lastHeard[server] = System.currentTimeMillis() }
                }
            }
        }
        scope.launch {
            while (true) {
                delay(AdvertisementService.PERIOD_MILLIS)
                // With the 6 000 ms timeout, a server last heard at t=10 000 is dropped by the
                // first sweep after t=16 000, so removal can lag up to one more period.
                val oldest = System.currentTimeMillis() - TIMEOUT_MILLIS
                update { lastHeard.values.removeAll { it < oldest } }
            }
        }
    }

    /**
     * The lock keeps the two coroutines, which run on Default threads, from mutating the map
     * together, and publishes a copy of its keys.
     */
    private fun update(change: () -> Unit) = synchronized(lastHeard) {
        change()
        mutableServers.value = lastHeard.keys.toList()
    }

    override fun close() = scope.cancel()

    companion object {
        // 3 × 2 000 = 6 000 ms, three advertisement periods without an answer.
        private const val TIMEOUT_MILLIS = 3 * AdvertisementService.PERIOD_MILLIS

        // The "+build" part is optional; when absent its group is empty, so "6.1.0" gives build
        // "".
        private val versionPattern = Regex("""(\d+)\.(\d+)\.(\d+)(?:\+(.*))?""")

        /**
         * Reads "6.1.0" or "6.1.0+1234" (build after the plus).
         */
        private fun parseVersion(text: String): PeerVersion? =
            versionPattern.matchEntire(text.trim())?.destructured?.let { (major, minor, patch, build) ->
                PeerVersion(major.toInt(), minor.toInt(), patch.toInt(), build)
            }
    }
}
