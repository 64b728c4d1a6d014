/*
 * Tests the live stream settings composable on its own, outside the running app. Before each test,
 * the datastore is cleared and a minimal Koin container is started with a NoRcLink and the view
 * model. tearDown stops Koin, so the next setUp can start it again. The test types into the fields
 * and checks both the validation message and the trimmed values that reach the datastore.
 */
package com.dalrevo.companion.ui.screen.menu

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.dataStore
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import com.dalrevo.companion.ui.viewmodels.LiveStreamSettingsViewModel
import com.dalrevo.facade.vehicle.NoRcLink
import com.dalrevo.facade.vehicle.RcLink
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.compose.KoinContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveStreamSettingsTest {

    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The datastore is cleared so that anything read back was written during this test.
        runBlocking { context.dataStore.edit { it.clear() } }
        // No remote controller yet: the stream's address is set up before the flight.
        val rcLink = NoRcLink()
        // startKoin is global. Without stopKoin in tearDown, the next test's startKoin would fail
        // because Koin is already started.
        startKoin {
            androidContext(context)
            modules(module {
                single<RcLink> { rcLink }
                viewModelOf(::LiveStreamSettingsViewModel)
            })
        }
    }

    @After
    fun tearDown() = stopKoin()

    /** The stored value, once the main looper (where the view model stores) has run. */
    private fun stored(key: Preferences.Key<String>): String? {
        // Idling the main looper runs the pending store work first. Without it, the read could
        // return the old value.
        shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { context.dataStore.data.first()[key] }
    }

    @Test
    fun addressIsCheckedAndStored() {
        // KoinContext makes the test's Koin container available to the composable, which gets its
        // view model from it.
        compose.setContent { KoinContext { UgcsCompanionTheme { LiveStreamSettings() } } }
        val urlField = hasText("RTMP URL") and hasSetTextAction()

        // An http URL is rejected, so the RTMP error must appear.
        compose.onNode(urlField).performTextReplacement("http://example.com/live")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Invalid RTMP link.").fetchSemanticsNodes().isNotEmpty() }

        // The surrounding spaces must be stripped before storing: " key-1 " is stored as "key-1".
        compose.onNode(urlField).performTextReplacement(" rtmp://example.com:1935/live ")
        compose.onNode(hasText("Stream key") and hasSetTextAction()).performTextReplacement(" key-1 ")
        // Each poll calls stored, which idles the looper again, so the writes can land while
        // waitUntil keeps retrying for up to 5 s.
        compose.waitUntil(5_000) {
            stored(PreferencesConstants.liveStreamRtmpUrl) == "rtmp://example.com:1935/live" &&
                stored(PreferencesConstants.liveStreamKey) == "key-1"
        }
        // Once the address is valid, the earlier error message must be gone.
        compose.onAllNodesWithText("Invalid RTMP link.").assertCountEquals(0)
    }
}
