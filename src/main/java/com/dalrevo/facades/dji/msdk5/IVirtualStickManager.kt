/*
 * Exposes the virtual stick manager's two listener callbacks as separate cold Flows. Each
 * collection builds a listener that forwards one callback into the channel and ignores the other.
 * It registers the listener with setVirtualStickStateListener and removes it when the collector
 * cancels or completes. The plain functions at the end forward to the extensions.
 */
package com.dalrevo.facades.dji.msdk5

import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason
import dji.v5.manager.aircraft.virtualstick.VirtualStickState
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener
import dji.v5.manager.interfaces.IVirtualStickManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun IVirtualStickManager.listenState(): Flow<VirtualStickState> =
    callbackFlow {
        val listener = object : VirtualStickStateListener {
            override fun onVirtualStickStateUpdate(stickState: VirtualStickState) {
                // trySend does not block: if the collector falls behind and the buffer is full,
                // the state is logged and dropped rather than queued.
                trySend(stickState).onFailure { e ->
                    log.error("Cannot send stick state", e)
                }
            }

            override fun onChangeReasonUpdate(reason: FlightControlAuthorityChangeReason) {
            }
        }
        setVirtualStickStateListener(listener)
        awaitClose {
            removeVirtualStickStateListener(listener)
        }
    }

fun IVirtualStickManager.listenChangeReasonUpdate(): Flow<FlightControlAuthorityChangeReason> =
    callbackFlow<FlightControlAuthorityChangeReason> {
        val listener = object : VirtualStickStateListener {
            override fun onChangeReasonUpdate(reason: FlightControlAuthorityChangeReason) {
                trySend(reason).onFailure { e ->
                    log.error("Cannot send stick state", e)
                }
            }

            override fun onVirtualStickStateUpdate(stickState: VirtualStickState) {
            }
        }
        setVirtualStickStateListener(listener)
        awaitClose {
            removeVirtualStickStateListener(listener)
        }
    }

/** The same in plain form: listenState(manager), listenChangeReasonUpdate(manager). */
@JvmName("listenStateOf")
fun listenState(manager: IVirtualStickManager): Flow<VirtualStickState> = manager.listenState()

/**
 * JvmName is required because a top-level function taking the manager compiles to the same static
 * signature as the extension above.
 */
@JvmName("listenChangeReasonUpdateOf")
fun listenChangeReasonUpdate(manager: IVirtualStickManager): Flow<FlightControlAuthorityChangeReason> =
    manager.listenChangeReasonUpdate()
