package ucs.vsm.sdk.vsm.facade

import ucs.vsm.sdk.PeerVersion

/**
 * State of the link to a ground-station server as the connection layer reports it.
 */
sealed class ConnectionState {

    class Connected(val ucs: Session) : ConnectionState()

    data object NotConnected : ConnectionState()

    /**
     * An open session with a server.
     */
    interface Session {
        val remotePeer: Peer

        fun close()
    }

    data class Peer(val address: String, val version: PeerVersion?)
}
