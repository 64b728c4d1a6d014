package com.dalrevo.companion.ui.screen.common

import com.dalrevo.companion.notifications.NotificationManager
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.vehicle.NoRcLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A notification shown and dismissed on the main screen: MainActivityTest.
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val manager = NotificationManager(NoRcLink())

    @Test
    fun startsAndStopsOnlyOnce() {
        manager.start()
        assertEquals(Phrase.NotificationManagerStarted.localized, assertThrows(IllegalStateException::class.java) { manager.start() }.message)
        manager.stop()
        assertEquals(Phrase.NotificationManagerStopped.localized, assertThrows(IllegalStateException::class.java) { manager.stop() }.message)
    }
}
