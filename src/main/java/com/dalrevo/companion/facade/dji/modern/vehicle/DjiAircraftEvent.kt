/*
 * Turns DJI camera-key and perception readings into aircraft events: video recording started or
 * stopped, camera trigger, and obstacle detected. Construction resolves the perception manager,
 * builds its two flows, then the init block launches three independent collectors in the given
 * scope. Each collector emits into mutableEvents, and none of them shares state with another.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.companion.facade.dji.modern.video.adapter.DjiSourceIndexAdapter
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.AircraftEvent
import com.dalrevo.facade.vehicle.route.ExecutorEvent
import com.dalrevo.facade.vehicle.route.MissionExecutionState
import com.dalrevo.facade.video.Camera
import com.dalrevo.facades.dji.msdk5.listenHorizontalSensorData
import com.dalrevo.facades.dji.msdk5.listenPerceptionInformation
import dji.sdk.keyvalue.key.CameraKey
import dji.v5.manager.interfaces.IPerceptionManager
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiAircraftEvent(
    coroutineScope: CoroutineScope,
    executionStateFlow: Flow<MissionExecutionState?>,
    executorEvent: Flow<ExecutorEvent?>
) : AircraftEvent(coroutineScope, executionStateFlow, executorEvent) {

    /**
     * Read by the property initializers just below, so Koin resolves it during construction, not
     * on later first use.
     */
    private val perceptionManager: IPerceptionManager by KoinJavaComponent.inject(IPerceptionManager::class.java)

    /**
     * These two flows are declared above init, so they are already set when the obstacle collector
     * that reads them is launched.
     */
    private val perceptionInfo = perceptionManager.listenPerceptionInformation()
    private val horizontalSensorData = perceptionManager.listenHorizontalSensorData()

    init {
        listenCameraTriggerEvent(coroutineScope = coroutineScope)
        listenVideoEvent(coroutineScope = coroutineScope)
        listenObstacleDetectedEvent(coroutineScope = coroutineScope)
    }

    /**
     * distinctUntilChanged relies on data-class equality, so a pair repeated with the same flag
     * and time is dropped.
     */
    private data class RecordingData(
        val isRecording: Boolean,
        val timeRecording: Duration
    )

    /**
     * isRecordStarted is local to this coroutine and shared by every camera index. A recording
     * already running when collection starts, such as (true, 12 s), never sets it, so its later
     * stop is not reported either.
     */
    private fun listenVideoEvent(coroutineScope: CoroutineScope) {
        with(coroutineScope) {
            launch {
                var isRecordStarted = false

                // One combined flow per camera index. Each emits only after both keys have
                // produced a non-null value, and again whenever either key changes.
                val flows = Camera.Index.entries
                    .map { DjiSourceIndexAdapter.getComponentIndexType(it) }
                    .map { componentIndex ->
                        combine(
                            flow(CameraKey.KeyIsRecording, componentIndex.value()).filterNotNull(),
                            flow(CameraKey.KeyRecordingTime, componentIndex.value()).filterNotNull(),
                        ) { isRecording: Boolean, timeRecording: Int ->
                            log.atDebug().addKeyValue("index", componentIndex.value())
                                .log("IsRecording: {}, RecordTime: {}s", isRecording, timeRecording)
                            RecordingData(isRecording, timeRecording.seconds)
                        }.distinctUntilChanged()
                    }

                // debounce passes a value only after 200 ms with no newer one, so quick flag and
                // time changes collapse to the last pair.
                flows.merge()
                    .debounce(200.milliseconds)
                    .distinctUntilChanged()
                    .collect { recording ->
                        val seconds = recording.timeRecording.inWholeSeconds
                        when {
                            // Example: (true, 0 s) emits VideoRecordStarted, (true, 5 s) matches
                            // no branch, and a following (false, 0 s) emits VideoRecordStopped.
                            recording.isRecording && seconds == 0L -> {
                                mutableEvents.emit(Aircraft.Event.VideoRecordStarted)
                                isRecordStarted = true
                            }

                            // Requires a seen start, so a (false, 0 s) pair while idle is ignored.
                            !recording.isRecording && seconds == 0L && isRecordStarted -> {
                                mutableEvents.emit(Aircraft.Event.VideoRecordStopped)
                                isRecordStarted = false
                            }
                        }
                    }
            }
        }
    }

    private fun listenCameraTriggerEvent(coroutineScope: CoroutineScope) {
        with(coroutineScope) {
            launch {
                // A single key expanded across every camera index into one merged stream.
                listOf(CameraKey.KeyIsShootingPhoto)
                    .flatMap { key ->
                        Camera.Index.entries.map { DjiSourceIndexAdapter.getComponentIndexType(it) }
                            .map { componentIndex -> flow(key, componentIndex.value()) }.toList()
                    }.merge()
                    .filterNotNull()
                    .debounce(200.milliseconds)
                    .collect {
                        // There is no distinctUntilChanged here, so each true that survives the
                        // debounce emits another CameraTrigger.
                        if (it) {
                            mutableEvents.emit(Aircraft.Event.CameraTrigger)
                        }
                    }
            }
        }
    }

    private fun listenObstacleDetectedEvent(coroutineScope: CoroutineScope) {
        with(coroutineScope) {
            launch {
                // Both values come from the same perception flow, so they change together.
                val isEnabledFlow = perceptionInfo.map { it.isHorizontalObstacleAvoidanceEnabled }
                // braking distance scaled by 1000 to compare with the horizontal sensor readings
                val safeDistanceFlow =
                    perceptionInfo.map { it.horizontalObstacleAvoidanceBrakingDistance }.map { it * 1000 }
                // Example: a braking distance of 2 scales to 2000, so any reading of 2000 or less
                // gives true while avoidance is enabled. An empty reading list gives false.
                combine(
                    isEnabledFlow,
                    safeDistanceFlow,
                    horizontalSensorData
                ) { isEnabled, safeDistance, distances ->
                    return@combine isEnabled && distances.any { distance ->
                        distance <= safeDistance
                    }
                }.conflate().transform {
                    // Each value passes at once and the next waits 3 s; conflate keeps only the
                    // latest reading meanwhile, so the check runs at most once per 3 s on fresh data.
                    emit(it)
                    delay(3.seconds)
                }.distinctUntilChanged().collect { event ->
                    if (event) {
                        // Because of distinctUntilChanged above, this fires on the first true and
                        // on each change from false to true, not on every close reading.
                        mutableEvents.emit(Aircraft.Event.ObstacleDetected)
                    }
                }
            }
        }
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(DjiAircraftEvent::class.java)
    }
}
