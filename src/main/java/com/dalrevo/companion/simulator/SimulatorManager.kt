/*
 * Starts the simulator at the stored latitude and longitude each time the RC link reports a new
 * aircraft, but only if the auto-simulator preference is true. start launches one collector in the
 * manager's own scope and close cancels that scope, which ends the collector. Preferences are read
 * again at each connection, so a changed setting applies from the next aircraft on.
 */
package com.dalrevo.companion.simulator

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dalrevo.companion.datastore.PreferencesConstants
import com.dalrevo.companion.utils.log.logErrors
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber
import ucs.vsm.sdk.spatial.Location

/**
 * Starts the simulator of each aircraft that connects while the auto-simulator setting is on, at
 * the stored simulator location.
 */
class SimulatorManager(
    private val dataStore: DataStore<Preferences>,
    private val rcLink: RcLink,
) : AutoCloseable {

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.Default
     * keeps the collector off the main thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    private var job: Job? = null

    @Synchronized
    fun start() {
        // The check runs under @Synchronized, so repeated or concurrent calls launch only one
        // collector.
        if (job != null) return
        job = coroutineScope.launch {
            // Nulls are removed before the distinct check. So if an aircraft disconnects and an
            // equal aircraft comes back (A, null, A), the collector sees A, A and skips the second
            // A.
            rcLink.listenAircraft().filterNotNull().distinctUntilChanged().collect { aircraft ->
                val preferences = dataStore.data.first()
                // Comparing with true treats a missing key the same as off.
                if (preferences[PreferencesConstants.autoSimulatorEnabled] != true) return@collect
                val latitude = preferences[PreferencesConstants.simulatorLatitude]
                val longitude = preferences[PreferencesConstants.simulatorLongitude]
                // Both coordinates are needed, and one stored without the other also counts as no
                // location.
                if (latitude == null || longitude == null) {
                    Timber.w("Auto simulator is on, but no simulator location is stored.")
                    return@collect
                }
                // A failed start is only logged, so the collector keeps running for the next
                // aircraft.
                try {
                    aircraft.flightController.startSimulator(Location.fromDegrees(latitude, longitude))
                } catch (e: Exception) {
                    Timber.e(e, "Failed to start the simulator.")
                }
            }
        }
    }

    override fun close() {
        coroutineScope.cancel()
    }
}
