package com.dalrevo.ucs.hci.facade

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import java.net.InetSocketAddress

/**
 * The operator's (HCI) session with a UgCS server: the login the server's route library and
 * other operator calls need.
 */
interface IUcsHciFacade {

    enum class State { NotConnected, Unauthorized, Authorized }

    val state: StateFlow<State>

    /**
     * Connects to the server at [address], logs in with the stored credentials if there are any,
     * and serves the session until it ends. Throws an IOException when the server cannot be
     * reached or the connection breaks.
     */
    suspend fun connect(address: InetSocketAddress)

    /**
     * Logs in to the connected server; throws when the server refuses the credentials or none is
     * connected.
     */
    suspend fun login(credentials: Credentials)

    data class Credentials(val login: String, val password: String) {
        companion object {
            val DEFAULT = Credentials("", "")
        }
    }

    /**
     * Keeps the credentials the operator chose to save.
     */
    interface CredentialsManager {
        /** The saved credentials, [Credentials.DEFAULT] while none are saved. */
        val activeCredentials: Flow<Credentials>

        suspend fun store(credentials: Credentials)

        suspend fun removeStored()
    }
}
