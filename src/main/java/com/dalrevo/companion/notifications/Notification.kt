package com.dalrevo.companion.notifications

import java.util.concurrent.atomic.AtomicLong

/** How serious a notification is; it picks the card's icon. */
enum class SeverityLevel {
    Info,
    Warning,
    Error,
    Success,
}

/**
 * A message on the main screen until the operator swipes it away. With [withVibration] the tablet
 * vibrates when the card is shown.
 */
data class Notification(
    val message: String,
    val severityLevel: SeverityLevel,
    val withVibration: Vibration? = null,
    val id: Long = ids.incrementAndGet(),
) {
    class Vibration(val duration: Long)

    private companion object {
        val ids = AtomicLong()
    }
}
