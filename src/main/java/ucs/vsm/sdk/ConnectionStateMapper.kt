package ucs.vsm.sdk

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that maps [ucs.vsm.sdk.vsm.facade.ConnectionState] to [ConnectionState]
 * before emitting it further to a downstream [FlowCollector].
 */
class ConnectionStateMapper(
    private val collector: FlowCollector<ConnectionState>
) : FlowCollector<ucs.vsm.sdk.vsm.facade.ConnectionState> {

    /**
     * Maps a [ucs.vsm.sdk.vsm.facade.ConnectionState] to [ConnectionState] and emits the result
     * to the downstream collector.
     */
    override suspend fun emit(value: ucs.vsm.sdk.vsm.facade.ConnectionState) {
        // This when has no else branch, so a new facade state type makes this stop compiling until
        // it is mapped. The Connected callback calls connectionStateAction(value) only when
        // invoked, not during mapping.
        val mapped = when (value) {
            is ucs.vsm.sdk.vsm.facade.ConnectionState.Connected -> // Map Connected state with remote peer and action callback
                ConnectionState.Connected(value.ucs.remotePeer) { connectionStateAction(value) }
            ucs.vsm.sdk.vsm.facade.ConnectionState.NotConnected -> // Map NotConnected state
                ConnectionState.NotConnected
        }

        // Forward mapped value to the downstream collector
        collector.emit(mapped)
    }
}
