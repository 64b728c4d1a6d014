package com.dalrevo.companion.ui.viewmodels

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.awaitOnMainLooper
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.MetricsOnlineSettings
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.loadLogLevelId
import com.dalrevo.companion.metrics.MeterRegistryManager
import com.dalrevo.companion.ui.state.LogLevel
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtherSettingsViewModelTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val application: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun clearSettings() = runBlocking<Unit> { application.dataStore.edit { it.clear() } }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun chosenLogLevelIsStoredForTheNextStart() {
        val model = OtherSettingsViewModel(application)
        assertEquals(LogLevel.INFO, model.logLevel.value)

        var stored = false
        model.setLogLevel(LogLevel.TRACE).observeForever { stored = true }
        awaitOnMainLooper { stored && model.logLevel.value == LogLevel.TRACE }

        assertEquals(LogLevel.TRACE.id, runBlocking { loadLogLevelId(application.dataStore) })
    }

    @Test
    fun endpointIsTestedAndThenApplied() = runBlocking {
        // An InfluxDB write endpoint on this machine that knows one database.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/write") { exchange ->
            exchange.sendResponseHeaders(if (exchange.requestURI.query == "db=flights") 204 else 404, -1)
            exchange.close()
        }
        server.start()
        val manager = MeterRegistryManager(application.dataStore, folder.root)
        startKoin { modules(module { single { manager } }) }
        try {
            val model = OtherSettingsViewModel(application)
            val endpoint = "http://${server.address.hostString}:${server.address.port}"

            assertThrows(IOException::class.java) { runBlocking { model.testEndpoint(endpoint, "missing") } }
            model.testEndpoint(endpoint, "flights")
            model.updateOnlineSettings { it.copy(endpoint = endpoint, dbName = "flights", sendOnline = true) }

            assertEquals(endpoint, application.dataStore.data.first()[PreferencesConstants.metricsEndpoint])
            val applied = MetricsOnlineSettings(sendOnline = true, endpoint = endpoint, dbName = "flights")
            awaitOnMainLooper { model.metricsOnlineSettings.value == applied }
        } finally {
            manager.close()
            server.stop(0)
        }
    }
}
