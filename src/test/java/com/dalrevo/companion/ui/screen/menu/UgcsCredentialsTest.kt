/*
 * Tests the credentials page against a real DataStoreHciCredentialsManager, backed by a
 * preferences file in a temporary folder and a CryptographyService. Credentials are stored before
 * Koin starts and the UI is set, so the page opens showing them. Clicking Clear must then remove
 * them from the page and from the manager. Koin is started inside the test and stopped after it.
 */
package com.dalrevo.companion.ui.screen.menu

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.settings.CryptographyService
import com.dalrevo.companion.settings.DataStoreHciCredentialsManager
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import com.dalrevo.ucs.hci.facade.IUcsHciFacade
import com.google.crypto.tink.aead.AeadConfig
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UgcsCredentialsTest {

    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun clearRemovesTheStoredCredentials() {
        // Tink's AEAD types must be registered before AEAD primitives can be created, so this runs
        // before anything is stored.
        AeadConfig.register()
        val manager = DataStoreHciCredentialsManager(
            PreferenceDataStoreFactory.create { File(folder.root, "settings.preferences_pb") },
            CryptographyService(ApplicationProvider.getApplicationContext())
        )
        // Storing happens before the UI is composed, so the page's first state already has the
        // user "operator".
        runBlocking { manager.store(IUcsHciFacade.Credentials("operator", "secret")) }
        // The composable finds the manager through Koin as IUcsHciFacade.CredentialsManager.
        startKoin { modules(module { single<IUcsHciFacade.CredentialsManager> { manager } }) }

        compose.setContent { KoinContext { UgcsCompanionTheme { UgcsCredentials() } } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("operator").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Clear").performClick()

        compose.waitUntil(5_000) { compose.onAllNodesWithText("No saved credentials").fetchSemanticsNodes().isNotEmpty() }
        // After clearing, the Clear button disappears. The manager then reports
        // Credentials.DEFAULT rather than the old user.
        compose.onNodeWithText("Clear").assertDoesNotExist()
        assertEquals(IUcsHciFacade.Credentials.DEFAULT, runBlocking { manager.activeCredentials.first() })
    }
}
