package com.dalrevo.facade.vehicle

import com.dalrevo.facade.rtk.Rtk
import com.dalrevo.facade.vehicle.route.Payload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * The link to the remote controller; [rc] holds the connected controller, null while none is.
 */
interface RcLink {
    val rc: StateFlow<RemoteController?>

    fun onDestroy()
}

/**
 * A connected remote controller and the aircraft linked to it (null while none is).
 */
interface RemoteController : AutoCloseable {
    val aircraft: StateFlow<Aircraft?>

    val deviceState: StateFlow<DeviceState>

    /**
     * A controller that reports flags, messages and a control state of its own (e.g. one with a
     * Skyhub payload link).
     */
    interface Connected : RemoteController {
        val flags: Flow<Any>
        val messages: Flow<Any>

        /** The control state, as it changes; [state] is the current one. */
        val states: StateFlow<State>
        val state: State get() = states.value
        val isSkyhub: Boolean
    }

    interface Disconnected : RemoteController

    /**
     * The control state of a controller; [state] is the current one.
     */
    data class State(val state: Any)
}

/** The control state of a remote controller whose aircraft can no longer be commanded. */
data object LostControl

/** The message of a remote controller whose obstacle sensing radar warns of an obstacle. */
data object OsrWarningMessage

/**
 * The RTK module of the aircraft; null while it is not connected.
 */
interface RtkLink {
    val rtk: StateFlow<Rtk?>
}

/**
 * The payload (camera) the aircraft carries, as routes name it; null while unknown.
 */
interface PayloadLink {
    val payload: StateFlow<Payload?>
}

/**
 * The aircraft of [rcLink]'s current controller; null while there is none.
 */
@JvmName("listenAircraftOf")
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun listenAircraft(rcLink: RcLink): Flow<Aircraft?> =
    rcLink.rc.flatMapLatest { controller -> controller?.aircraft ?: flowOf(null) }

fun RcLink.listenAircraft(): Flow<Aircraft?> = listenAircraft(this)
