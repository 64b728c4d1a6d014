/*
 * Adapts the waypoint mission manager's listener and callback API to Kotlin coroutines. The first
 * two listen functions build a flow with callbackFlow: they register a listener on collection and
 * remove that same instance inside awaitClose. The other two pass the manager's add and remove
 * functions to a callbackFlow helper, together with a lambda that builds the listener. Listener
 * callbacks become flow elements: raw execute states, interrupt errors, wayline events, or action
 * start and finish records. The KMZ upload suspends its caller until the SDK reports success or
 * failure, and forwards progress as a fraction while it runs.
 */
package com.dalrevo.facades.dji.msdk5

import com.sph.kotlin.callbackFlow
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.waypoint3.WaylineExecutingInfoListener
import dji.v5.manager.aircraft.waypoint3.WaypointActionListener
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener
import dji.v5.manager.aircraft.waypoint3.model.WaylineExecutingInfo
import dji.v5.manager.aircraft.waypoint3.model.WaypointMissionExecuteState
import dji.v5.manager.interfaces.IWaypointMissionManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

fun IWaypointMissionManager.listenExecutingState(): Flow<WaypointMissionExecuteState> {
    return callbackFlow {
        val listener = WaypointMissionExecuteStateListener { state ->
            trySend(state)
        }
        addWaypointMissionExecuteStateListener(listener)
        // callbackFlow requires awaitClose; it keeps the producer alive until collection stops,
        // then unregisters the exact listener added above.
        awaitClose {
            removeWaypointMissionExecuteStateListener(listener)
        }
    }
}

fun IWaypointMissionManager.listenWaylineExecutingInterruptReason(): Flow<IDJIError?> {
    return callbackFlow {
        val listener = object : WaylineExecutingInfoListener {
            // Info updates are ignored here, so only interrupt reasons reach this flow.
            override fun onWaylineExecutingInfoUpdate(info: WaylineExecutingInfo?) {
            }

            override fun onWaylineExecutingInterruptReasonUpdate(error: IDJIError?) {
                // trySend fails when the channel is closed or its buffer is full; the reason is
                // then only logged, not retried.
                trySend(error).onFailure {
                    log.error("Failed to send waypoint mission execute interrupt reason '${error ?: "<null>"}'.")
                }
            }
        }
        addWaylineExecutingInfoListener(listener)
        awaitClose {
            removeWaylineExecutingInfoListener(listener)
        }
    }
}

fun IWaypointMissionManager.listenExecutionEvents(): Flow<MissionExecutionEvent> {
    // The add and remove functions are bound references on this manager, and the lambda builds the
    // listener that reports through onValueChanged.
    return (this::addWaylineExecutingInfoListener)
        .callbackFlow(this::removeWaylineExecutingInfoListener) {
            object : WaylineExecutingInfoListener {
                /**
                 * Both callbacks map into one sealed event type, so info updates and interrupts
                 * arrive on a single ordered stream.
                 */
                override fun onWaylineExecutingInfoUpdate(info: WaylineExecutingInfo) {
                    onValueChanged(MissionExecutionEvent.WaylineInfoReceived(info))
                }

                /**
                 * A null error is still emitted, as MissionInterrupted(null).
                 */
                override fun onWaylineExecutingInterruptReasonUpdate(error: IDJIError?) {
                    onValueChanged(MissionExecutionEvent.MissionInterrupted(error))
                }
            }
        }
}

fun IWaypointMissionManager.listenActionExecution(): Flow<ActionExecution> {
    return (this::addWaypointActionListener)
        .callbackFlow(this::removeWaypointActionListener) {
            object : WaypointActionListener {
                /**
                 * The single-id overloads emit nothing; only the group-aware callbacks produce
                 * events, so each event carries an actionGroupId.
                 */
                override fun onExecutionStart(actionId: Int) {
                }

                override fun onExecutionStart(actionGroupId: Int, actionId: Int) {
                    onValueChanged(ActionExecution.Started(actionGroupId, actionId))
                }

                override fun onExecutionFinish(actionId: Int, error: IDJIError?) {
                }

                override fun onExecutionFinish(actionGroupId: Int, actionId: Int, error: IDJIError?) {
                    // A null error yields Finished with a null error; a non-null one is converted
                    // by asException and then cast to DJIError.
                    onValueChanged(ActionExecution.Finished(actionGroupId, actionId, error?.let { it.asException() as DJIError }))
                }
            }
        }
}

/**
 * Pushes Kmz file to be used by waypoint mission.
 */
suspend fun IWaypointMissionManager.pushKMZFileToAircraft(
    missionFilePath: String,
    onProgress: ((Float) -> Unit)? = null,
): Unit = suspendCoroutine { continuation ->
    pushKMZFileToAircraft(
        missionFilePath,
        object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
            override fun onProgressUpdate(progress: Double) {
                // The progress value is treated as a percentage, so 50.0 becomes 0.5; NaN becomes
                // 0.0.
                val progressValue = (progress / 100.0).takeIf { !it.isNaN() } ?: 0.0
                onProgress?.invoke(progressValue.toFloat())
            }

            override fun onSuccess() {
                // suspendCoroutine does not react to cancellation, so the caller stays suspended
                // until either this callback or onFailure resumes it.
                continuation.resume(Unit)
            }

            override fun onFailure(error: IDJIError) {
                // The converted error is thrown from the suspending call.
                continuation.resumeWithException(error.asException())
            }
        }
    )
}
