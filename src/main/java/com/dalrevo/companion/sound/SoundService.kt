/*
 * Turns aircraft events, autopilot phase changes and the loss of an aircraft into raw sound
 * resource ids, and plays them through a SoundPool. Two StateFlows built from the preferences gate
 * the sounds: the waypoint flag is checked when the sound is chosen, and the sound flag when it
 * plays. Call start before anything can play, because it builds the pool, loads every id in SOUNDS
 * and launches the merged collector. close cancels that collector and releases the pool.
 */
package com.dalrevo.companion.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dalrevo.companion.R
import com.dalrevo.companion.utils.log.logErrors
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.AutopilotState
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.route.ExecutorEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Sounds of the main screen: what the aircraft does (photo, video, obstacle, waypoint reached,
 * takeoff, landing, return home, route events) and its disconnection. Sounds play only while the
 * sound setting is on; waypoint sounds also need their own setting.
 */
class SoundService(
    private val context: Context,
    private val dataStore: DataStore<Preferences>,
    private val rcLink: RcLink,
) : AutoCloseable {

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    /**
     * soundPool is null before start and after close, and play does nothing while it is null.
     */
    private var soundPool: SoundPool? = null
    /**
     * Maps each raw resource id to the sample id that the pool returned for it.
     */
    private val soundIds = mutableMapOf<Int, Int>()

    /**
     * The state starts at true, so sounds play until the first preferences are read.
     */
    private val soundEnabled: StateFlow<Boolean> =
        flow { dataStore.data.collect(SoundEnabledFlowCollector(this)) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, true)

    /**
     * Also starts at true, and soundOf reads it each time a waypoint is reached.
     */
    private val arrivedAtWaypointEnabled: StateFlow<Boolean> =
        flow { dataStore.data.collect(ArrivedAtWaypointFlowCollector(this)) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, true)

    @OptIn(ExperimentalCoroutinesApi::class)
    fun start() {
        // With setMaxStreams(2), at most two sounds overlap.
        val pool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        soundPool = pool
        // SoundPool.load is asynchronous, so a sound played before its sample finishes loading may
        // be silent.
        SOUNDS.forEach { soundIds[it] = pool.load(context, it, 1) }

        coroutineScope.launch {
            // The same aircraft flow feeds all three branches. flatMapLatest drops the old
            // aircraft's streams when a new aircraft arrives.
            val aircraft = rcLink.listenAircraft()
            // In the disconnection branch, the aircraft sequence null, A, null becomes false,
            // true, false. drop(1) leaves true, false, which maps to no sound and then
            // aircraft_disconnected.
            merge(
                aircraft.flatMapLatest { it?.events?.map(::soundOf) ?: flowOf(null) },
                aircraft.flatMapLatest { it?.autopilot?.state?.let(::autopilotSounds) ?: flowOf(null) },
                // Losing an aircraft that was there; the first null (none yet) is not a loss.
                aircraft.map { it != null }.distinctUntilChanged().drop(1)
                    .map { present -> if (present) null else R.raw.aircraft_disconnected },
            ).collect { sound -> sound?.let(::play) }
        }
    }

    /**
     * The index-0 waypoint gets its own first-point sound. Returning null means no sound.
     */
    private fun soundOf(event: Aircraft.Event): Int? = when (event) {
        Aircraft.Event.CameraTrigger -> R.raw.camera_trigger
        Aircraft.Event.VideoRecordStarted -> R.raw.video_record_started
        Aircraft.Event.VideoRecordStopped -> R.raw.video_record_stopped
        Aircraft.Event.ObstacleDetected -> R.raw.obstacle_detected
        is Aircraft.Event.WaypointReached ->
            if (!arrivedAtWaypointEnabled.value) null
            else if (event.index == 0) R.raw.arrived_at_first_point
            else R.raw.arrived_at_waypoint
        is Aircraft.Event.Route -> when (event.event) {
            is ExecutorEvent.ExecutionStarted -> R.raw.route_started
            is ExecutorEvent.ExecutionFinished -> R.raw.route_completed
            is ExecutorEvent.ExecutionInterrupted -> R.raw.route_stopped
        }
    }

    /**
     * States count as changed only when their class changes, so a new value of the same state
     * class plays nothing. drop(1) skips the state the aircraft is already in when it is attached,
     * so connecting during a landing plays nothing until the next phase begins.
     */
    private fun autopilotSounds(state: Flow<AutopilotState>): Flow<Int?> =
        state.distinctUntilChanged { old, new -> old::class == new::class }.drop(1).map {
            when (it) {
                AutopilotState.TakingOff -> R.raw.taking_off
                AutopilotState.Landing -> R.raw.landing
                AutopilotState.ReturningToHome -> R.raw.return_home
                else -> null
            }
        }

    private fun play(sound: Int) {
        // This flag is read at play time, so turning sound off also mutes sounds that were already
        // chosen.
        if (!soundEnabled.value) return
        val pool = soundPool ?: return
        // Both volumes are 1, the priority is 1, there is no loop and the rate is normal. An id
        // that is not in soundIds plays nothing.
        soundIds[sound]?.let { pool.play(it, 1f, 1f, 1, 0, 1f) }
    }

    override fun close() {
        // The scope is cancelled before the pool is released so that the collector stops
        // scheduling new plays.
        coroutineScope.cancel()
        soundPool?.release()
        soundPool = null
    }

    /**
     * This list must contain every id that soundOf, autopilotSounds and the disconnection branch
     * can return. An id that is missing here was never loaded, so play skips it.
     */
    private companion object {
        val SOUNDS = listOf(
            R.raw.camera_trigger, R.raw.video_record_started, R.raw.video_record_stopped,
            R.raw.obstacle_detected, R.raw.arrived_at_first_point, R.raw.arrived_at_waypoint,
            R.raw.route_started, R.raw.route_completed, R.raw.route_stopped, R.raw.taking_off,
            R.raw.landing, R.raw.return_home, R.raw.aircraft_disconnected,
        )
    }
}
