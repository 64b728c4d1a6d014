package ucs.vsm.sdk

import com.dalrevo.vsm.telemetry.VehicleLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.commands.CommandResult
import ucs.vsm.sdk.commands.CompositeCommand
import ucs.vsm.sdk.commands.ExecutableCommand
import ucs.vsm.sdk.commands.Interactive
import ucs.vsm.sdk.vsm.facade.ConnectionState
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The application's side of the link to the UgCS ground station: it registers the vehicles with
 * the server it is connected to, runs the commands the server sends to them, returns their
 * results and passes their telemetry and vehicle log on.
 *
 * On the wire each message is one JSON object per line with a "type": the application sends
 * "register" (vehicle, commands), "unregister", "availability" (vehicle, command, available),
 * "telemetry" (vehicle, values) and "log" (vehicle, level, message, source, time: an entry of its
 * vehicle log); the server answers a registration with "registered" or "registration_failed"
 * (reason) and sends "command" (id, vehicle, command, args), which is answered by a "response"
 * with the same id and a "result" or an "error".
 */
class UcsFacade : AutoCloseable {

    sealed class Event {
        data class VehicleRegistered(val name: String) : Event()
        data class VehicleRegistrationFailed(val name: String, val reason: String) : Event()
    }

    private val mutableEvents = MutableSharedFlow<Event>(replay = 1, extraBufferCapacity = 16)
    val events: SharedFlow<Event> = mutableEvents.asSharedFlow()

    private val mutableConnectionState = MutableStateFlow<ConnectionState>(ConnectionState.NotConnected)
    val connectionState: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()

    private class Vehicle(val name: String, val interactive: Interactive, val log: VehicleLog?)

    private val vehicles = CopyOnWriteArrayList<Vehicle>()

    @Volatile
    private var session: Session? = null

    @Volatile
    private var closed = false

    /**
     * Offers the commands of [vehicle] to the station under [name], now and on every later
     * connection, and sends it the entries of [vehicleLog]. A name is registered once.
     */
    fun registerVehicle(name: String, vehicle: Interactive, vehicleLog: VehicleLog? = null) {
        val failure = when {
            closed -> "The link is closed."
            vehicles.any { it.name == name } -> "A vehicle named '$name' is already registered."
            else -> null
        }
        if (failure != null) {
            log.warn("Vehicle '{}' is not registered: {}", name, failure)
            mutableEvents.tryEmit(Event.VehicleRegistrationFailed(name, failure))
            return
        }
        val registered = Vehicle(name, vehicle, vehicleLog)
        synchronized(vehicles) {
            vehicles += registered
            session?.register(registered)
        }
    }

    fun unregisterVehicle(name: String) {
        if (vehicles.removeAll { it.name == name }) {
            session?.unregister(name)
        }
    }

    /**
     * The commands a registered vehicle currently offers.
     */
    fun commandsOf(name: String): List<ExecutableCommand> =
        vehicles.firstOrNull { it.name == name }?.interactive?.commands.orEmpty()

    /**
     * Runs a command the station sent to a vehicle; fails when the vehicle or the command is
     * unknown, or when the command is not available now.
     */
    suspend fun execute(vehicle: String, command: String, args: JsonObject): CommandResult {
        check(!closed) { "The link is closed." }
        val target = checkNotNull(commandsOf(vehicle).firstOrNull { it.name == command }) {
            "Vehicle '$vehicle' has no command '$command'."
        }
        check(target.mayExecute.first()) { "Command '$command' is not available now." }
        return target.execute(args)
    }

    /**
     * Sends telemetry values of a registered vehicle by field name; false when no server is
     * connected, so nothing was sent.
     */
    fun sendTelemetry(vehicle: String, values: Map<String, Any?>): Boolean {
        val current = session ?: return false
        current.send(buildJsonObject {
            put("type", "telemetry")
            put("vehicle", vehicle)
            putJsonObject("values") { values.forEach { (name, value) -> put(name, value.toJson()) } }
        })
        return true
    }

    /**
     * Connects to the server at [address] and serves it until the connection ends: the vehicles
     * are registered, and the server's commands run. Throws an IOException when the server cannot
     * be reached or the connection breaks; cancelling the caller closes the connection.
     */
    suspend fun connect(address: InetSocketAddress, version: PeerVersion?) {
        check(!closed) { "The link is closed." }
        withContext(Dispatchers.IO) {
            val socket = JsonLineSocket(address)
            try {
                coroutineScope {
                    Session(this, socket, ConnectionState.Peer("${address.hostString}:${address.port}", version)).run()
                }
            } finally {
                socket.close()
            }
        }
    }

    override fun close() {
        closed = true
        vehicles.clear()
        session?.close()
    }

    /**
     * One connection to a server; [scope] ends with it.
     */
    private inner class Session(
        private val scope: CoroutineScope,
        private val socket: JsonLineSocket,
        override val remotePeer: ConnectionState.Peer
    ) : ConnectionState.Session {

        private val outgoing = Channel<JsonObject>(Channel.UNLIMITED)
        private val vehicleJobs = ConcurrentHashMap<String, Job>()

        suspend fun run() {
            scope.launch {
                for (message in outgoing) socket.send(message)
            }
            // The vehicles go out before anything sent through this session: the server drops
            // telemetry of a vehicle it does not know.
            synchronized(vehicles) {
                vehicles.forEach(::register)
                session = this
            }
            mutableConnectionState.value = ConnectionState.Connected(this)
            log.info("Connected to UgCS at {}.", remotePeer.address)
            try {
                socket.readAll(::handle)
            } finally {
                session = null
                mutableConnectionState.value = ConnectionState.NotConnected
                scope.coroutineContext.cancelChildren()
                log.info("Disconnected from UgCS at {}.", remotePeer.address)
            }
        }

        fun send(message: JsonObject) {
            outgoing.trySend(message)
        }

        fun register(vehicle: Vehicle) {
            val commands = vehicle.interactive.commands
            send(buildJsonObject {
                put("type", "register")
                put("vehicle", vehicle.name)
                putJsonArray("commands") {
                    commands.forEach { command ->
                        add(buildJsonObject {
                            put("name", command.name)
                            put("hidden", command.hidden)
                            putJsonArray("subcommands") {
                                (command as? CompositeCommand)?.subcommands?.forEach { add(JsonPrimitive(it)) }
                            }
                        })
                    }
                }
            })
            vehicleJobs[vehicle.name] = scope.launch {
                commands.forEach { command ->
                    launch {
                        command.mayExecute.distinctUntilChanged().collect { available ->
                            send(buildJsonObject {
                                put("type", "availability")
                                put("vehicle", vehicle.name)
                                put("command", command.name)
                                put("available", available)
                            })
                        }
                    }
                }
                vehicle.log?.entries?.collect { entry ->
                    send(buildJsonObject {
                        put("type", "log")
                        put("vehicle", vehicle.name)
                        put("level", entry.level.name)
                        put("message", entry.message)
                        put("source", entry.source.name)
                        put("time", entry.timeMillis)
                    })
                }
            }
        }

        fun unregister(name: String) {
            vehicleJobs.remove(name)?.cancel()
            send(buildJsonObject {
                put("type", "unregister")
                put("vehicle", name)
            })
        }

        private fun handle(message: JsonObject) {
            val vehicle = message["vehicle"]?.jsonPrimitive?.content.orEmpty()
            when (message.type) {
                "registered" -> mutableEvents.tryEmit(Event.VehicleRegistered(vehicle))
                "registration_failed" -> {
                    val reason = message["reason"]?.jsonPrimitive?.content.orEmpty()
                    log.warn("UgCS refused vehicle '{}': {}", vehicle, reason)
                    mutableEvents.tryEmit(Event.VehicleRegistrationFailed(vehicle, reason))
                }
                "command" -> scope.launch { runCommand(vehicle, message) }
                else -> log.warn("Unexpected message from UgCS: {}", message)
            }
        }

        private suspend fun runCommand(vehicle: String, message: JsonObject) {
            val id = message.getValue("id").jsonPrimitive.int
            val command = message.getValue("command").jsonPrimitive.content
            val response = try {
                val result = execute(vehicle, command, message["args"]?.jsonObject ?: JsonObject(emptyMap()))
                buildJsonObject { put("result", result.toJson()) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                log.warn("Command '{}' of '{}' failed: {}", command, vehicle, e.message)
                buildJsonObject { put("error", e.message ?: e.toString()) }
            }
            send(JsonObject(mapOf("type" to JsonPrimitive("response"), "id" to JsonPrimitive(id)) + response))
        }

        override fun close() = socket.close()
    }

    companion object {
        private val log = LoggerFactory.getLogger(UcsFacade::class.java)

        private fun CommandResult.toJson(): JsonObject = when (this) {
            CommandResult.Done -> buildJsonObject { put("type", "done") }
            is CommandResult.MissionUploaded -> buildJsonObject {
                put("type", "mission_uploaded")
                put("route_id", routeId)
                putJsonObject("actions_map") { actionsMap.forEach { (native, action) -> put(native.toString(), action) } }
                put("status", status)
            }
        }

        private fun Any?.toJson(): JsonElement = when (this) {
            null -> JsonNull
            is Boolean -> JsonPrimitive(this)
            is Number -> JsonPrimitive(this)
            is Enum<*> -> JsonPrimitive(name)
            else -> JsonPrimitive(toString())
        }
    }
}
