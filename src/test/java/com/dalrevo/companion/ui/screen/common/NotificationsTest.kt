package com.dalrevo.companion.ui.screen.common

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.dalrevo.companion.notifications.Notification
import com.dalrevo.companion.notifications.NotificationManager
import com.dalrevo.companion.notifications.SeverityLevel
import com.dalrevo.companion.ui.components.Vibrator
import com.dalrevo.companion.ui.components.theme.UgcsCompanionTheme
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.RemoteController
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @get:Rule
    val compose = createComposeRule()

    private val rcLink = object : RcLink {
        override val rc = MutableStateFlow<RemoteController?>(null)
        override fun onDestroy() = Unit
    }
    private val manager = NotificationManager(rcLink)

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun notificationAppearsAndIsDismissedBySwipe() {
        startKoin {
            modules(module {
                single { manager }
                single { Vibrator(ApplicationProvider.getApplicationContext()) }
            })
        }
        compose.setContent { UgcsCompanionTheme { NotificationList() } }

        manager.notify(Notification("Low battery level.", SeverityLevel.Warning))
        compose.onNodeWithText("Low battery level.").assertExists().performTouchInput { swipeRight(startX = left, endX = left + 600f) }

        compose.onNodeWithText("Low battery level.").assertDoesNotExist()
        assertTrue(manager.notifications.value.isEmpty())
    }

    @Test
    fun startsAndStopsOnlyOnce() {
        manager.start()
        assertEquals(Phrase.NotificationManagerStarted.localized, assertThrows(IllegalStateException::class.java) { manager.start() }.message)
        manager.stop()
        assertEquals(Phrase.NotificationManagerStopped.localized, assertThrows(IllegalStateException::class.java) { manager.stop() }.message)
    }
}
