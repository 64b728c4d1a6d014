/*
 * Checks the app's start-up path under Robolectric. The splash either reaches the main screen with
 * the Koin container running, or, when the drone SDK refuses to initialize, hands over to the
 * failure screen with the error text. The AppStart rule runs the activities, and the compose rule
 * renders the failure screen so its text can be found.
 */
package com.dalrevo.companion.ui.screen.splash

import androidx.compose.ui.test.onNodeWithText
import com.dalrevo.companion.AppStart
import com.dalrevo.companion.Application
import com.dalrevo.companion.createAppComposeRule
import com.dalrevo.companion.ui.screen.failure.InitializationFailureActivity
import com.dalrevo.facade.vehicle.RcLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The activities are never destroyed here: the failure screen's onDestroy ends the process.
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @get:Rule
    val app = AppStart()

    @get:Rule
    val compose = createAppComposeRule()

    @Test
    fun startReachesMainScreenWithKoinAndRcLink() {
        app.startMain()

        assertNotNull(GlobalContext.getOrNull())
        // The link registered in Koin must be the same instance the Application holds, so anything
        // that gets it by injection sees the same remote controller state.
        assertSame(Application.rcLink, GlobalContext.get().get<RcLink>())
        app.aircraft()
    }

    @Test
    fun failingRcLinkOpensFailureScreenWithItsMessage() {
        // This first run initializes the SDK, so the second run below fails. Without stopKoin, the
        // container from this start would still be running when the second start builds one.
        app.runSplash()
        app.aircraft()
        // A second start in the same process: the drone SDK refuses a second initialization.
        stopKoin()

        val next = app.runSplash()

        // runSplash returns the intent the splash launched next, and its target class tells which
        // screen follows.
        assertEquals(InitializationFailureActivity::class.java.name, next.component?.className)
        // setup takes the activity through create, start and resume with the returned intent, so
        // its content exists when the text is looked up.
        Robolectric.buildActivity(InitializationFailureActivity::class.java, next).setup()
        compose.onNodeWithText("Dji SDK is already initialized.").assertExists()
    }
}
