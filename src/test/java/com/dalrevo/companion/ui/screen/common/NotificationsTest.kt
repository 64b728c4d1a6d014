/*
 * Covers NotificationManager's guard against a second start or stop, and the vibration of
 * NotificationCard. The guard test expects each repeated call to throw IllegalStateException with
 * a localized phrase. The card test gives Koin only a Vibrator and composes one card. Through
 * Robolectric's shadow vibrator, it checks that the card vibrates when first shown but not when
 * recomposed with a rebuilt notification.
 */
package com.dalrevo.companion.ui.screen.common

import android.os.VibratorManager
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.notifications.Notification
import com.dalrevo.companion.notifications.NotificationManager
import com.dalrevo.companion.notifications.SeverityLevel
import com.dalrevo.companion.ui.components.Vibrator
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.vehicle.NoRcLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

// A notification shown and dismissed on the main screen: MainActivityTest.
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @get:Rule
    val compose = createComposeRule()

    private val manager = NotificationManager(NoRcLink())

    @Test
    fun startsAndStopsOnlyOnce() {
        manager.start()
        // The second start throws with the NotificationManagerStarted phrase, and a stop after a
        // stop throws with NotificationManagerStopped.
        assertEquals(Phrase.NotificationManagerStarted.localized, assertThrows(IllegalStateException::class.java) { manager.start() }.message)
        manager.stop()
        assertEquals(Phrase.NotificationManagerStopped.localized, assertThrows(IllegalStateException::class.java) { manager.stop() }.message)
    }

    @Test
    fun aCardVibratesOnceWhenItAppears() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Koin is started inside the test and stopped in finally, so a failure cannot leave it
        // running for the next test.
        startKoin { modules(module { single { Vibrator(context) } }) }
        try {
            val round = mutableIntStateOf(0)
            compose.setContent {
                KoinContext {
                    // Built anew on each round, as a list read again would give it.
                    round.intValue
                    // Reading round above makes this content recompose when round changes. Each
                    // pass builds a new Notification with the same contents and id 1.
                    NotificationCard(
                        Notification("Critically low battery.", SeverityLevel.Error, Notification.Vibration(500), id = 1),
                        rememberSwipeToDismissBoxState()
                    )
                }
            }
            // The shadow of the default vibrator from VibratorManager, whose isVibrating flag the
            // test reads.
            val vibrator = shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
            compose.waitForIdle()
            assertTrue(vibrator.isVibrating)

            // After reset, isVibrating still being false after the recomposition shows that no
            // second vibration started.
            ShadowVibrator.reset()
            compose.runOnIdle { round.intValue++ }
            compose.waitForIdle()
            assertFalse(vibrator.isVibrating)
        } finally {
            stopKoin()
        }
    }
}
