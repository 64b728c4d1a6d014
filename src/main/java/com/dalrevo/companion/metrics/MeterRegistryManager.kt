/*
 * A background loop builds one line-protocol sample of heap use and thread count every minute. It
 * then reads the metrics settings from the data store to decide whether the sample is appended to
 * a local file, posted over HTTP, both or neither. An IOException from posting is logged and the
 * loop goes on. testEndpoint uses the same sample and send path but lets errors reach the caller,
 * and close ends the loop by cancelling the scope.
 */
package com.dalrevo.companion.metrics

import android.os.Build
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dalrevo.companion.ui.viewmodels.OtherSettingsMetricsOnlineCollector
import com.dalrevo.companion.ui.viewmodels.OtherSettingsMetricsSaveCollector
import com.dalrevo.companion.utils.log.logErrors
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Samples the app's process meters (heap, threads) once a minute and, as the metrics settings in
 * [dataStore] ask, appends them to metrics.log in [logDirectory] and sends them to an InfluxDB
 * endpoint (line protocol, POST <endpoint>/write?db=<dbName>).
 */
class MeterRegistryManager(
    private val dataStore: DataStore<Preferences>,
    logDirectory: File,
) : AutoCloseable {

    private val metricsFile = File(logDirectory, METRICS_FILE_NAME)

    /**
     * With SupervisorJob, a failing child does not cancel the scope; the IO dispatcher suits the
     * blocking file and network calls.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + logErrors())

    /**
     * The first sample comes one full interval after construction, not at once; the loop runs
     * until close cancels the scope.
     */
    init {
        coroutineScope.launch {
            while (isActive) {
                delay(PUBLISH_INTERVAL_MS)
                publish()
            }
        }
    }

    /**
     * Sends one sample to the endpoint; throws an IOException carrying the server's answer when
     * the endpoint or the database refuses it.
     */
    suspend fun testEndpoint(endpoint: String, dbName: String) = withContext(Dispatchers.IO) {
        // Nothing is caught here, unlike in publish, so the caller sees the refusal.
        send(endpoint, dbName, sample())
    }

    override fun close() {
        coroutineScope.cancel()
    }

    /**
     * Both settings are read again on every tick with first(), so a changed setting applies from
     * the next sample without restarting the loop.
     */
    private suspend fun publish() {
        val line = sample()
        val saveToFile = dataStore.data.transform { OtherSettingsMetricsSaveCollector(this).emit(it) }.first()
        val online = dataStore.data.transform { OtherSettingsMetricsOnlineCollector(this).emit(it) }.first()
        if (saveToFile) {
            metricsFile.parentFile?.mkdirs()
            metricsFile.appendText(line + "\n")
        }
        if (online.sendOnline && online.isConfigured()) {
            try {
                send(online.endpoint, online.dbName, line)
            } catch (e: IOException) {
                Timber.w(e, "Metrics not sent to %s.", online.endpoint)
            }
        }
    }

    private fun sample(): String {
        val runtime = Runtime.getRuntime()
        // Line protocol needs spaces, commas and equals signs in tag values escaped with a
        // backslash, so "A B" becomes A\ B; a missing or empty model becomes unknown.
        val device = Build.MODEL.orEmpty().ifEmpty { "unknown" }.replace(Regex("([ ,=])"), "\\\\$1")
        // The i suffix marks integer fields, and milliseconds times one million gives a nanosecond
        // timestamp; heap_used is the total heap minus the free heap.
        return "companion,device=$device " +
            "heap_used=${runtime.totalMemory() - runtime.freeMemory()}i," +
            "heap_max=${runtime.maxMemory()}i," +
            "threads=${Thread.activeCount()}i " +
            "${System.currentTimeMillis() * 1_000_000}"
    }

    private fun send(endpoint: String, dbName: String, line: String) {
        // Spaces and trailing slashes are trimmed from the endpoint so no double slash comes
        // before /write, and the database name is URL-encoded.
        val url = URL("${endpoint.trim().trimEnd('/')}/write?db=${URLEncoder.encode(dbName.trim(), "UTF-8")}")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.outputStream.use { it.write(line.toByteArray()) }
            val code = connection.responseCode
            // Any code outside 200..299 becomes an IOException with the code and any error body;
            // trim drops the trailing space when there is no body.
            if (code !in 200..299) {
                val answer = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw IOException("HTTP $code $answer".trim())
            }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val METRICS_FILE_NAME = "metrics.log"
        const val PUBLISH_INTERVAL_MS = 60_000L
        const val TIMEOUT_MS = 5_000
    }
}
