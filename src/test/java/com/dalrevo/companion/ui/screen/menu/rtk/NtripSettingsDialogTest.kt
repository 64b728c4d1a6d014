/*
 * Tests the NTRIP account dialog against an RtkViewModel built directly from a NoRcLink and the
 * app context, without Koin. The datastore is cleared before each test. The test opens the dialog
 * through the model, then checks the validation in order: no errors before the first connect, one
 * error per empty field after it, a port range error while typing, and finally the account written
 * to the datastore.
 */
package com.dalrevo.companion.ui.screen.menu.rtk

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.ntripSettings
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import com.dalrevo.companion.ui.viewmodels.RtkViewModel
import com.dalrevo.facade.rtk.NtripSettings
import com.dalrevo.facade.vehicle.NoRcLink
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NtripSettingsDialogTest {

    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    // No remote controller: the account is checked and kept before an aircraft connects.
    private val rcLink = NoRcLink()

    @Before
    fun clear() = runBlocking<Unit> { context.dataStore.edit { it.clear() } }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun emptyAndWrongFieldsAreFlaggedAndAValidAccountIsKept() {
        // The model is built before setContent and handed to the dialog, so the test can call it
        // directly.
        val model = RtkViewModel(rcLink, context)
        compose.setContent { UgcsCompanionTheme { NtripSettingsDialog(model) } }
        // The dialog appears only after this call. The wait for Connect makes sure it is composed.
        model.openChangingNtripSettings()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Connect").fetchSemanticsNodes().isNotEmpty() }

        // Nothing is flagged before the first connect; then every empty field is.
        compose.onAllNodesWithText("This field cannot be empty.").assertCountEquals(0)
        compose.onNodeWithText("Connect").performScrollTo().performClick()
        // Five errors are expected, one each for Host, Port, User, Password and Mount point. An
        // invalid form must store nothing.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("This field cannot be empty.").fetchSemanticsNodes().size == 5 }
        assertTrue(runBlocking { context.dataStore.data.first().ntripSettings() } == null)

        field("Host").performTextReplacement("caster.example.com")
        // 99999 is above 65535, the largest TCP port, so it is flagged.
        field("Port").performTextReplacement("99999")
        field("User").performTextReplacement("pilot")
        field("Password").performTextReplacement("secret")
        field("Mount point").performTextReplacement("RTCM3")
        // Errors update as the fields change, without another connect. The port error stays, and
        // every empty-field error is gone.
        compose.onNodeWithText("Invalid port.").assertExists()
        compose.onAllNodesWithText("This field cannot be empty.").assertCountEquals(0)

        field("Port").performTextReplacement("2101")
        compose.onNodeWithText("Connect").performScrollTo().performClick()
        compose.waitUntil(5_000) {
            // The main looper is idled on each poll so the pending save can run before the read.
            shadowOf(Looper.getMainLooper()).idle()
            // The stored account must hold the port as the number 2101, not the text.
            runBlocking { context.dataStore.data.first().ntripSettings() } ==
                NtripSettings("caster.example.com", 2101, "pilot", "secret", "RTCM3")
        }
    }
}
