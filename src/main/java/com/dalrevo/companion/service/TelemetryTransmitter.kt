/*
 * onCreate puts the service in the foreground, resolves the discovery objects and then runs
 * transmit for each aircraft the RC link reports. transmit registers the vehicle and runs three
 * coroutines in one scope. The first records each telemetry value in latest and marks its key in
 * changed, the second marks every known key changed whenever UgCS connects, and a loop sends the
 * changed values every period. All access to latest and changed holds the lock on latest.
 * onDestroy cancels the scope, which ends transmit.
 */
package com.dalrevo.companion.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.dalrevo.companion.R
import com.dalrevo.companion.discovery.AdvertisementService
import com.dalrevo.companion.discovery.ConnectionManager
import com.dalrevo.companion.utils.log.logErrors
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.vsm.telemetry.TelemetryValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import ucs.vsm.sdk.UcsFacade
import ucs.vsm.sdk.vsm.facade.ConnectionState

/**
 * The foreground service that links the connected aircraft to UgCS while the main screen runs:
 * it registers the aircraft with its commands and sends its telemetry, the values that changed,
 * as often as the aircraft model updates it (all of them again after each reconnection).
 */
class TelemetryTransmitter : Service() {

    private val ucsFacade: UcsFacade by inject()
    private val rcLink: RcLink by inject()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    override fun onCreate() {
        super.onCreate()
        startForeground()
        // Resolving these starts the advertisements, the discovery and the connection to UgCS.
        get<AdvertisementService>()
        get<ConnectionManager>()
        scope.launch {
            // collectLatest cancels the running transmit when the aircraft changes or goes away
            // (null). Its finally block unregisters the old vehicle before the new one registers.
            listenAircraft(rcLink).collectLatest { aircraft -> aircraft?.let { transmit(it) } }
        }
    }

    private suspend fun transmit(aircraft: Aircraft) {
        // This name identifies the vehicle when it registers, on every telemetry send and when it
        // unregisters.
        val name = "${aircraft.model.name} ${aircraft.sn}"
        // Insertion-ordered, so values go out in the order their keys were first seen.
        val latest = LinkedHashMap<String, Any?>()
        val changed = LinkedHashSet<String>()
        ucsFacade.registerVehicle(name, aircraft, aircraft.vehicleLog)
        try {
            coroutineScope {
                launch {
                    aircraft.flow.collect { value ->
                        val key = key(aircraft, value)
                        synchronized(latest) {
                            latest[key] = value.value
                            changed += key
                        }
                    }
                }
                launch {
                    // After each connection every known key is marked changed, so UgCS receives
                    // all the latest values again even if they did not change.
                    ucsFacade.connectionState.collect { state ->
                        if (state is ConnectionState.Connected) synchronized(latest) { changed += latest.keys }
                    }
                }
                // Integer division: 10 updates per second gives 100 ms and 3 gives 333 ms.
                // coerceAtLeast(1) turns 0 or less into 1000 ms instead of dividing by zero.
                val period = 1_000L / aircraft.model.telemetryUpdateFrequency.coerceAtLeast(1)
                while (true) {
                    delay(period)
                    // The snapshot is taken under the lock, so the send runs without holding it.
                    val values = synchronized(latest) { changed.associateWith { latest[it] } }
                    if (values.isNotEmpty() && ucsFacade.sendTelemetry(name, values)) {
                        // A key is cleared only if its latest value is still the very object that
                        // was sent (identity), so a value that arrived during the send stays
                        // marked. After a failed send every key stays marked and is retried next
                        // period.
                        synchronized(latest) { values.forEach { (key, value) -> if (latest[key] === value) changed -= key } }
                    }
                }
            }
        } finally {
            // Also runs when transmit is cancelled, so a replaced or destroyed link never leaves
            // the vehicle registered.
            ucsFacade.unregisterVehicle(name)
        }
    }

    /**
     * The wire name of a value: subsystem type, index among the subsystems of that type, field.
     */
    private fun key(aircraft: Aircraft, value: TelemetryValue<Any>): String {
        // The index counts only subsystems of the same type and is found by equality. For example,
        // the second of two subsystems of one type gets 1. A subsystem that is not in the aircraft
        // gives -1.
        val index = aircraft.filter { it.type == value.subsystem.type }.indexOf(value.subsystem)
        return "${value.subsystem.type}.$index.${value.field.name}"
    }

    private fun startForeground() {
        val notifications = NotificationManagerCompat.from(this)
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.app_service_channel_name))
                .setDescription(getString(R.string.app_service_channel_description))
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ugcs_notification_logo)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "companion_service"
        const val NOTIFICATION_ID = 1
    }
}
