/*
 * Runs MeterRegistryManager.testEndpoint against a loopback HTTP server that accepts writes only
 * for the database companion_metrics. An accepted call must post exactly one sample. A refused
 * call must surface the server's status and body as an IOException.
 */
package com.dalrevo.companion.metrics

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeterRegistryManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun endpointTestSendsASampleAndReportsTheRefusal() = runBlocking {
        // A small InfluxDB write endpoint on this machine that knows one database.
        val received = mutableListOf<String>()
        // Port 0 lets the system choose a free port, which is read back from server.address. A
        // backlog of 0 leaves the queue length to the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/write") { exchange ->
            received += "${exchange.requestURI.query} ${exchange.requestBody.readBytes().decodeToString()}"
            // The whole query string is compared, so any parameter besides db would also get the
            // 404.
            if (exchange.requestURI.query == "db=companion_metrics") {
                // A length of -1 means the response has no body, which suits a 204.
                exchange.sendResponseHeaders(204, -1)
            } else {
                val body = "{\"error\":\"database not found\"}".toByteArray()
                // The exact body length is sent so that the client can read the JSON error, which
                // the test expects inside the exception message.
                exchange.sendResponseHeaders(404, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        val dataStore = PreferenceDataStoreFactory.create { File(folder.root, "metrics.preferences_pb") }
        val manager = MeterRegistryManager(dataStore, folder.root)
        try {
            val endpoint = "http://${server.address.hostString}:${server.address.port}/"

            manager.testEndpoint(endpoint, "companion_metrics")
            // received.single() also fails if more than one request arrived. The message argument
            // shows what arrived when the prefix check fails.
            assertTrue(received.single(), received.single().startsWith("db=companion_metrics companion,device="))

            // testEndpoint suspends, so the lambda needs its own runBlocking. The expected message
            // is the status and the raw response body, joined by a space.
            val refusal = assertThrows(IOException::class.java) {
                runBlocking { manager.testEndpoint(endpoint, "missing") }
            }
            assertEquals("HTTP 404 {\"error\":\"database not found\"}", refusal.message)
        } finally {
            // Both cleanups run even when an assertion fails, and the manager is closed before the
            // server stops.
            manager.close()
            server.stop(0)
        }
    }
}
