/*
 * Runs the discovery and connection chain against a UcsServerStandIn on the loopback. The server's
 * discovery address goes into a file-backed data store and a login into
 * DataStoreHciCredentialsManager. NetworkService feeds both AdvertisementService and
 * UcsDiscoveringService, and ConnectionManager links UcsFacade and UcsHciFacade to what discovery
 * finds. The test waits for these steps in order: discovery, then the VSM connection, then HCI
 * authorization. Everything is closed in finally, the server last.
 */
package com.dalrevo.companion.discovery

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.NetworkService
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.settings.CryptographyService
import com.dalrevo.companion.settings.DataStoreHciCredentialsManager
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import com.dalrevo.ucs.hci.facade.UcsHciFacade
import com.google.crypto.tink.aead.AeadConfig
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ucs.server.UcsServerStandIn
import ucs.vsm.sdk.PeerVersion
import ucs.vsm.sdk.UcsFacade
import ucs.vsm.sdk.vsm.facade.ConnectionState

@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Polls every 50 ms for up to 15 s; unlike awaitOnMainLooper, it does not turn the main
     * looper.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out." }
            Thread.sleep(50)
        }
    }

    @Test
    fun findsTheServerOfTheSettingAndConnectsBothSessionsWithTheStoredLogin() = runBlocking {
        // Tink's AEAD types must be registered before an AEAD primitive can be obtained; this is
        // done before CryptographyService is built.
        AeadConfig.register()
        // discoveryPort = 0 lets the system pick a free port, which is read back through
        // server.discoveryPort when the setting is written.
        val server = UcsServerStandIn(users = mapOf("operator" to "secret"), version = "6.1.0+77", discoveryPort = 0)
        val dataStore = PreferenceDataStoreFactory.create { File(folder.root, "settings.preferences_pb") }
        dataStore.edit { it[PreferencesConstants.ucsDiscoveryAddress] = "${InetAddress.getLoopbackAddress().hostAddress}:${server.discoveryPort}" }
        val credentials = DataStoreHciCredentialsManager(dataStore, CryptographyService(ApplicationProvider.getApplicationContext()))
        credentials.store(IUcsHciFacade.Credentials("operator", "secret"))

        val network = NetworkService(dataStore)
        val advertisement = AdvertisementService(network)
        val discovering = UcsDiscoveringService(network)
        val ucsFacade = UcsFacade()
        val hciFacade = UcsHciFacade(credentials)
        val manager = ConnectionManager(ucsFacade, hciFacade, discovering)
        try {
            await { discovering.servers.value.isNotEmpty() }
            val found = discovering.servers.value.single()
            // The version "6.1.0+77" arrives as PeerVersion(6, 1, 0, "77"): the part after "+"
            // becomes the fourth field.
            assertEquals(PeerVersion(6, 1, 0, "77"), found.version)
            // The discovered address carries the server's service port, not the discovery port
            // that was configured.
            assertEquals(server.port, found.address.port)

            await { ucsFacade.connectionState.value is ConnectionState.Connected }
            val peer = (ucsFacade.connectionState.value as ConnectionState.Connected).ucs.remotePeer
            assertEquals(found.host, peer.address)
            assertEquals(found.version, peer.version)
            await { hciFacade.state.value == IUcsHciFacade.State.Authorized }
            // The app advertises itself while it discovers, and the server records exactly one
            // advertiser name.
            assertEquals(setOf("UgCS Companion"), server.advertisers)
        } finally {
            listOf(manager, discovering, advertisement, network, ucsFacade, server).forEach { it.close() }
        }
    }
}
