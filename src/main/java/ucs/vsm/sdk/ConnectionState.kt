package ucs.vsm.sdk

import ucs.vsm.sdk.vsm.facade.ConnectionState.Peer

/**
 * Connection state as the application shows it: a connected state carries the server and the
 * action the user can take on it (disconnect).
 */
sealed class ConnectionState {

    class Connected(val peer: Peer, val action: () -> Unit) : ConnectionState()

    data object NotConnected : ConnectionState()
}

/**
 * The user action on a connected state: it closes the session.
 */
fun connectionStateAction(state: ucs.vsm.sdk.vsm.facade.ConnectionState.Connected) {
    state.ucs.close()
}
