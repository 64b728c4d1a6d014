package com.dalrevo.ucs.hci.facade

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import ucs.vsm.sdk.model.VehiclePlatform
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

    /**
     * The routes of the server's route library; throws when not logged in.
     */
    suspend fun routes(): List<RouteInfo>

    /**
     * Route [id] of the server's route library in the form of the "mission_upload" arguments;
     * throws when not logged in or the server has no such route.
     */
    suspend fun route(id: Int): JsonObject

    /**
     * A route of the library: the [mission] it belongs to, the [vehiclePlatform] it is planned
     * for, and when it was last [modified].
     */
    @Serializable
    data class RouteInfo(
        val id: Int,
        val name: String,
        val mission: String,
        @SerialName("vehicle_platform")
        val vehiclePlatform: VehiclePlatform,
        val modified: LocalDateTime,
    )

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
