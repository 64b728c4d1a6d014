/*
 * Tests UserLoginDialogViewModel with a real UcsHciFacade connected to a UcsServerStandIn that
 * knows operator/secret. The credentials live in a DataStore in a temporary folder. setUp starts
 * Koin with the facade and the credentials manager, connects in the background, and waits until
 * the dialog asks for a login. A wrong password must leave the session unauthorised with nothing
 * saved. A right one must authorise, hide the dialog and keep the password out of the file in
 * plain text.
 */
package com.dalrevo.companion.ui.screen

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.awaitOnMainLooper
import com.dalrevo.companion.settings.CryptographyService
import com.dalrevo.companion.settings.DataStoreHciCredentialsManager
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import com.dalrevo.ucs.hci.facade.UcsHciFacade
import com.google.crypto.tink.aead.AeadConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import ucs.server.UcsServerStandIn

@RunWith(RobolectricTestRunner::class)
class UserLoginDialogViewModelTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val server = UcsServerStandIn(users = mapOf("operator" to "secret"), discoveryPort = 0)
    private val scope = CoroutineScope(Dispatchers.IO)
    private lateinit var credentials: DataStoreHciCredentialsManager
    private lateinit var hci: UcsHciFacade
    private lateinit var model: UserLoginDialogViewModel

    @Before
    fun setUp() {
        AeadConfig.register()
        val dataStore = PreferenceDataStoreFactory.create { File(folder.root, "settings.preferences_pb") }
        credentials = DataStoreHciCredentialsManager(dataStore, CryptographyService(ApplicationProvider.getApplicationContext()))
        hci = UcsHciFacade(credentials)
        // The view model is built only after Koin holds both singletons.
        startKoin { modules(module { single<IUcsHciFacade> { hci }; single<IUcsHciFacade.CredentialsManager> { credentials } }) }
        // Connect failures are swallowed, so the login state is judged only through hci.state and
        // the dialog.
        scope.launch { runCatching { hci.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), server.port)) } }
        model = UserLoginDialogViewModel(ApplicationProvider.getApplicationContext())
        // No credentials are stored, so the server asks for a login.
        awaitOnMainLooper { model.uiState.value.isVisible }
    }

    @After
    fun tearDown() {
        // Koin is stopped after each test so that the next setUp can start it again.
        stopKoin()
        scope.cancel()
        server.close()
    }

    @Test
    fun wrongCredentialsStayUnauthorised() {
        // A refused login throws IllegalStateException. The state stays Unauthorized, the dialog
        // stays up, and the active credentials remain DEFAULT, so nothing was saved.
        assertThrows(IllegalStateException::class.java) { model.onLogin("operator", "wrong", true) }

        assertEquals(IUcsHciFacade.State.Unauthorized, hci.state.value)
        assertTrue(model.uiState.value.isVisible)
        assertEquals(IUcsHciFacade.Credentials.DEFAULT, runBlocking { credentials.activeCredentials.first() })
    }

    @Test
    fun aLoginSavesTheCredentialsEncrypted() = runBlocking {
        model.onLogin("operator", "secret", true)
        // The dialog hides only after the login completes, so the test waits for that first.
        awaitOnMainLooper { !model.uiState.value.isVisible }

        assertEquals(IUcsHciFacade.State.Authorized, hci.state.value)
        assertEquals(IUcsHciFacade.Credentials("operator", "secret"), credentials.activeCredentials.first())
        // ISO-8859-1 maps every byte to one char, so a plain-text search works on the binary file.
        // The user name is present, but the password's plain text must not be.
        val stored = File(folder.root, "settings.preferences_pb").readText(Charsets.ISO_8859_1)
        assertTrue(stored.contains("operator"))
        assertFalse(stored.contains("secret"))
    }
}
