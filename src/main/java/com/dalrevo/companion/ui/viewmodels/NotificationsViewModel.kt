package com.dalrevo.companion.ui.viewmodels

import androidx.lifecycle.ViewModel
import com.dalrevo.companion.notifications.Notification
import com.dalrevo.companion.notifications.NotificationManager
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The notifications of the main screen. Built by the default view-model factory, so it takes the
 * notification manager from Koin.
 */
class NotificationsViewModel : ViewModel(), KoinComponent {

    private val notificationManager: NotificationManager by inject()

    val notifications: StateFlow<List<Notification>>
        get() = notificationManager.notifications

    fun dismiss(notification: Notification) {
        notificationManager.dismiss(notification)
    }
}
