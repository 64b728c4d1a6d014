/*
 * Robolectric tests of the screen shown when app initialization fails. Each test builds the
 * activity from an intent, lets setup() bring it up, and reads its Compose UI through the shared
 * rule. With a message from createIntent, the screen shows that message, and OK finishes the
 * activity; a bare intent shows the fallback text.
 */
package com.dalrevo.companion.ui.screen.failure

import com.dalrevo.companion.createAppComposeRule
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The activities are never destroyed here: onDestroy ends the process.
@RunWith(RobolectricTestRunner::class)
class InitializationFailureActivityTest {

    @get:Rule
    val compose = createAppComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * setup() takes the activity through create, start and resume so its content is composed.
     * get() returns the live instance, so the test can check isFinishing on it.
     */
    private fun launch(intent: Intent): InitializationFailureActivity =
        Robolectric.buildActivity(InitializationFailureActivity::class.java, intent).setup().get()

    @Test
    fun showsTheGivenMessageAndClosesOnOk() {
        val activity = launch(InitializationFailureActivity.createIntent(context, "Database is locked."))

        compose.onNodeWithText("Initialization failed").assertExists()
        compose.onNodeWithText("Database is locked.").assertExists()
        compose.onNodeWithText("OK").performClick()
        // isFinishing turns true once OK is handled. The test checks only that flag; it does not
        // wait for teardown.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsUnknownErrorWithoutMessage() {
        launch(Intent(context, InitializationFailureActivity::class.java))

        // The intent carries no extra, so the screen falls back to this text instead of a message.
        compose.onNodeWithText("Unknown error.").assertExists()
    }
}
