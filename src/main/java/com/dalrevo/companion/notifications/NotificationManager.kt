/*
 * The shown notifications live in one state flow: notify appends to it and dismiss removes by id.
 * start launches one job that follows the aircraft reported by the RC link, and collectLatest
 * cancels the previous aircraft's listeners whenever a new aircraft or null arrives. For each
 * aircraft, three listeners run side by side: route executor events, the low battery threshold and
 * the critical one. start and stop must alternate, and stopping leaves the list as it is.
 */
package com.dalrevo.companion.notifications

import com.dalrevo.companion.utils.log.logErrors
import com.dalrevo.facade.Phrase
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.route.ExecutorEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The notifications of the main screen. While started, it tells the operator what happens to the
 * current aircraft: route events and batteries reaching their low or critical threshold.
 */
class NotificationManager(private val rcLink: RcLink) {

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    private val mutableNotifications = MutableStateFlow<List<Notification>>(emptyList())

    /** The shown notifications, oldest first. */
    val notifications: StateFlow<List<Notification>> = mutableNotifications.asStateFlow()

    private var job: Job? = null

    /**
     * update applies the change atomically, so notifications arriving at once from the parallel
     * listeners are not lost.
     */
    fun notify(notification: Notification) {
        mutableNotifications.update { it + notification }
    }

    /**
     * An id that is not in the list leaves the list unchanged.
     */
    fun dismiss(notification: Notification) {
        mutableNotifications.update { list -> list.filterNot { it.id == notification.id } }
    }

    /**
     * Synchronized together with stop, so only one thread at a time reads and sets job; a second
     * start without a stop throws IllegalStateException.
     */
    @Synchronized
    fun start() {
        check(job == null) { Phrase.NotificationManagerStarted.localized }
        job = coroutineScope.launch {
            rcLink.listenAircraft().collectLatest { aircraft -> aircraft?.let { listen(it) } }
        }
    }

    @Synchronized
    fun stop() {
        val running = checkNotNull(job) { Phrase.NotificationManagerStopped.localized }
        running.cancel()
        job = null
    }

    private suspend fun listen(aircraft: Aircraft) {
        val flightController = aircraft.flightController
        // This returns only after all three children end, and collectLatest cancels it, together
        // with them, when the next aircraft arrives.
        kotlinx.coroutines.coroutineScope {
            launch {
                aircraft.executorEvent.collect { event ->
                    val level = when (event) {
                        is ExecutorEvent.ExecutionStarted -> SeverityLevel.Info
                        is ExecutorEvent.ExecutionFinished -> SeverityLevel.Success
                        is ExecutorEvent.ExecutionInterrupted -> SeverityLevel.Warning
                    }
                    // The event's own message is shown; the when has no else branch, so a new
                    // event type needs a level here.
                    notify(Notification(event.message, level))
                }
            }
            launch {
                // Told once each time the threshold is reached, not for every telemetry update.
                flightController.lowBatteryLevelThresholdReachedField.listen()
                    .distinctUntilChanged().filter { it == true }
                    .collect { notify(Notification(Phrase.LowBatteryWarning.localized, SeverityLevel.Warning)) }
            }
            launch {
                // As with the low threshold, a drop to false and a new true notifies again, here
                // as a vibrating Error card.
                flightController.criticalBatteryLevelThresholdReachedField.listen()
                    .distinctUntilChanged().filter { it == true }
                    .collect {
                        notify(
                            Notification(
                                Phrase.CriticallyLowBatteryWarning.localized,
                                SeverityLevel.Error,
                                Notification.Vibration(CRITICAL_VIBRATION_MS)
                            )
                        )
                    }
            }
        }
    }

    private companion object {
        const val CRITICAL_VIBRATION_MS = 500L
    }
}
