/*
 * Keeps one operator session with a UgCS server over a JSON line socket, pairing each request with
 * its response by id. connect owns the socket: it reads every incoming line and completes the
 * waiting request whose id the response carries, while it logs in with the stored credentials in
 * parallel. login, routes and route all go through request, which registers an answer, sends the
 * call and waits up to the timeout. When the read loop ends, the session is torn down and every
 * waiting request fails with an IOException, so no caller waits past the connection.
 */
package com.dalrevo.ucs.hci.facade

import com.dalrevo.ucs.hci.facade.IUcsHciFacade.State
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.JsonLineSocket
import ucs.vsm.sdk.type
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The operator session over the server's line protocol: each call is a message with a "type" and
 * an "id", answered by a "response" with the same id and a "result" or an "error". Logging in is
 * "login" (login, password).
 */
class UcsHciFacade(
    private val credentialsManager: IUcsHciFacade.CredentialsManager
) : IUcsHciFacade {

    private val mutableState = MutableStateFlow(State.NotConnected)
    override val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * Bookkeeping for one connection, so the ids and waiting requests of an earlier connection
     * never mix with a new one; ids start at 1 for each connection, because incrementAndGet on 0
     * gives 1.
     */
    private class Connection(val socket: JsonLineSocket) {
        val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
        val ids = AtomicInteger()
    }

    /**
     * Set and cleared by the coroutine in connect, but read by callers of request on other
     * threads.
     */
    @Volatile
    private var connection: Connection? = null

    override suspend fun connect(address: InetSocketAddress) = withContext(Dispatchers.IO) {
        val current = Connection(JsonLineSocket(address))
        connection = current
        try {
            coroutineScope {
                // Runs beside the read loop because its login call needs that loop to deliver the
                // response.
                launch { loginWithStoredCredentials() }
                current.socket.readAll { message ->
                    if (message.type == "response") {
                        // A response whose id has no waiting request, such as one whose request
                        // already timed out, is dropped.
                        current.pending.remove(message.getValue("id").jsonPrimitive.int)?.complete(message)
                    }
                }
            }
        } finally {
            // Cleared first, so that calls made during teardown fail at once with "Not connected"
            // instead of registering a request no one will answer.
            connection = null
            mutableState.value = State.NotConnected
            current.pending.values.forEach { it.completeExceptionally(IOException("The connection to UgCS is closed.")) }
            current.socket.close()
        }
    }

    private suspend fun loginWithStoredCredentials() {
        val stored = credentialsManager.activeCredentials.first()
        if (stored.login.isNotBlank()) {
            try {
                login(stored)
                return
            } catch (e: IllegalStateException) {
                log.warn("The stored credentials of '{}' are refused: {}", stored.login, e.message)
            }
        }
        mutableState.value = State.Unauthorized
    }

    override suspend fun login(credentials: IUcsHciFacade.Credentials) {
        try {
            request("login") {
                put("login", credentials.login)
                put("password", credentials.password)
            }
        } catch (e: IllegalStateException) {
            // When the failure is "Not connected", the state stays as connect left it.
            if (connection != null) mutableState.value = State.Unauthorized
            throw e
        }
        mutableState.value = State.Authorized
        log.info("Logged in to UgCS as '{}'.", credentials.login)
    }

    /**
     * The result's "routes" array is decoded leniently; a result without that key throws
     * NoSuchElementException.
     */
    override suspend fun routes(): List<IUcsHciFacade.RouteInfo> =
        routeListFormat.decodeFromJsonElement(ListSerializer(IUcsHciFacade.RouteInfo.serializer()), request("routes") {}.getValue("routes"))

    override suspend fun route(id: Int): JsonObject = request("route") { put("route_id", id) }

    /**
     * Sends a call and waits for its answer; an "error" answer is thrown as an
     * IllegalStateException with the server's message.
     */
    private suspend fun request(type: String, arguments: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonObject {
        val current = connection ?: throw IllegalStateException("Not connected to UgCS.")
        val id = current.ids.incrementAndGet()
        val answer = CompletableDeferred<JsonObject>()
        // Registered before sending, so that a fast response already finds its answer.
        current.pending[id] = answer
        try {
            withContext(Dispatchers.IO) {
                current.socket.send(buildJsonObject {
                    put("type", type)
                    put("id", id)
                    arguments()
                })
            }
            // With no response after 10 000 ms, the wait throws TimeoutCancellationException and
            // the finally block drops the entry.
            val response = withTimeout(REQUEST_TIMEOUT_MILLIS) { answer.await() }
            response["error"]?.let { error(it.jsonPrimitive.content) }
            // A result that is missing or is not an object yields an empty object.
            return response["result"] as? JsonObject ?: JsonObject(emptyMap())
        } finally {
            current.pending.remove(id)
        }
    }

    companion object {
        private const val REQUEST_TIMEOUT_MILLIS = 10_000L
        private val routeListFormat = Json { ignoreUnknownKeys = true }
        private val log = LoggerFactory.getLogger(UcsHciFacade::class.java)
    }
}
