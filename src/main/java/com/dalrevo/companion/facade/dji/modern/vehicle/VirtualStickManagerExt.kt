/*
 * Turns the virtual stick manager's listener callbacks into cold coroutine flows, one per state
 * field or event. Each function registers a fresh listener when its flow is collected and forwards
 * the chosen value into the flow's channel. It unregisters that listener once the collector
 * cancels or completes. All four functions share one logger for values that could not be
 * delivered. The flows emit only from the manager's callbacks, so any first value comes from the
 * manager itself.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.sph.log.logger
import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthority
import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason
import dji.v5.manager.aircraft.virtualstick.VirtualStickState
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener
import dji.v5.manager.interfaces.IVirtualStickManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Shared by every flow below to record values dropped when the channel refuses them.
 */
private val log = logger("com.dalrevo.companion.facade.dji.modern.vehicle.VirtualStickManagerExt")

/**
 * Emits the authority owner from each state update and ignores change-reason callbacks.
 */
fun IVirtualStickManager.currentFlightControlAuthorityOwner(): Flow<FlightControlAuthority> {
    return callbackFlow {
        val listener = object : VirtualStickStateListener {
            override fun onVirtualStickStateUpdate(stickState: VirtualStickState) {
                // trySend does not suspend, so a full buffer or an already closed channel makes it
                // fail instead of blocking the callback; the value is then lost and only logged.
                val result = trySend(stickState.currentFlightControlAuthorityOwner)
                if (result.isFailure) {
                    log.error("Cannot currentFlightControlAuthorityOwner to channel", result.exceptionOrNull())
                }
            }

            override fun onChangeReasonUpdate(reason: FlightControlAuthorityChangeReason) {
            }
        }
        // Registration happens inside the producer block, so each new collector adds its own
        // listener.
        setVirtualStickStateListener(listener)
        // Suspends until the collector stops, which callbackFlow requires; the cleanup removes
        // exactly the listener added above, so callbacks stop reaching a closed channel after
        // cancellation.
        awaitClose {
            removeVirtualStickStateListener(listener)
        }
    }
}

/**
 * Same pattern, emitting only the enable flag of each state update.
 */
fun IVirtualStickManager.isVirtualStickEnable(): Flow<Boolean> {
    return callbackFlow {
        val listener = object : VirtualStickStateListener {
            override fun onVirtualStickStateUpdate(stickState: VirtualStickState) {
                val result = trySend(stickState.isVirtualStickEnable)
                if (result.isFailure) {
                    log.error("Cannot isVirtualStickEnable to channel", result.exceptionOrNull())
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
}

/**
 * Same pattern, emitting only the advanced-mode flag of each state update.
 */
fun IVirtualStickManager.isVirtualStickAdvancedModeEnabled(): Flow<Boolean> {
    return callbackFlow {
        val listener = object : VirtualStickStateListener {
            override fun onVirtualStickStateUpdate(stickState: VirtualStickState) {
                val result = trySend(stickState.isVirtualStickAdvancedModeEnabled)
                if (result.isFailure) {
                    log.error("Cannot isVirtualStickAdvancedModeEnable to channel", result.exceptionOrNull())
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
}


/**
 * Inverse of the others: forwards change reasons and ignores state updates.
 */
fun IVirtualStickManager.flightControlAuthorityChangeReason(): Flow<FlightControlAuthorityChangeReason> {
    return callbackFlow {
        val listener = object : VirtualStickStateListener {
            override fun onChangeReasonUpdate(reason: FlightControlAuthorityChangeReason) {
                val result = trySend(reason)
                if (result.isFailure) {
                    log.error("Cannot flightControlAuthorityChangeReason to channel", result.exceptionOrNull())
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
}
