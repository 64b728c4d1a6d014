/*
 * Stands in for the UgCS ground-control server (UCS), which commands other machines and is not
 * rebuilt here. It runs on this machine's loopback, in process (tests) or from the command line
 * (main below), and speaks the plain exchange the app's ucs.vsm.sdk.UcsFacade, the discovery
 * services and the HCI facade use: one JSON object per line.
 *
 * - UDP (discovery port): a "vsm_advertisement" is answered to its sender with a
 *   "ucs_announcement" (name, version, port of the sessions).
 * - TCP (session port), vehicle link: "register" (vehicle, commands) is answered "registered", or
 *   "registration_failed" (reason) while another connection holds that vehicle name;
 *   "unregister", "availability" (vehicle, command, available), "telemetry" (vehicle, values) and
 *   "log" (vehicle, level, message, source, time) are recorded. [sendCommand] sends "command"
 *   (id, vehicle, command, args) and waits for the "response" (id, result or error).
 * - TCP, operator calls, each with an id and answered by a "response": "login" (login, password)
 *   against the users it was given; "routes" (the route list) and "route" (route_id: the route in
 *   the form of the "mission_upload" arguments) need a login on that connection.
 */
package ucs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class UcsServerStandIn(
    private val users: Map<String, String>,
    private val routes: List<JsonObject> = emptyList(),
    val version: String = "6.1.0",
    discoveryPort: Int = DEFAULT_DISCOVERY_PORT,
) : AutoCloseable {

    private val discovery = DatagramSocket(discoveryPort, InetAddress.getLoopbackAddress())
    private val sessions = ServerSocket(0, 16, InetAddress.getLoopbackAddress())

    val name: String = "UgCS server stand-in"

    val discoveryPort: Int get() = discovery.localPort
    val port: Int get() = sessions.localPort

    private class Vehicle(val connection: Connection, val commands: List<JsonObject>) {
        val available = ConcurrentHashMap<String, Boolean>()
        val telemetry = ConcurrentHashMap<String, JsonElement>()
        val log = CopyOnWriteArrayList<JsonObject>()
    }

    private val vehicles = ConcurrentHashMap<String, Vehicle>()
    private val ids = AtomicInteger()

    /** Names of the apps that advertised themselves. */
    val advertisers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        thread(isDaemon = true, name = "ucs-stand-in-discovery") { answerAdvertisements() }
        thread(isDaemon = true, name = "ucs-stand-in-sessions") {
            while (!sessions.isClosed) {
                val socket = try {
                    sessions.accept()
                } catch (e: Exception) {
                    break
                }
                Connection(socket)
            }
        }
    }

    /** The registered vehicles, by name. */
    fun vehicles(): List<String> = vehicles.keys.sorted()

    /** The commands a vehicle registered: name, hidden, subcommands, and available as last reported. */
    fun commands(vehicle: String): List<JsonObject> {
        val registered = vehicles[vehicle] ?: return emptyList()
        return registered.commands.map { command ->
            val name = command.getValue("name").jsonPrimitive.content
            JsonObject(command + ("available" to JsonPrimitive(registered.available[name] ?: false)))
        }
    }

    /** The last value of each telemetry field a vehicle sent. */
    fun telemetry(vehicle: String): Map<String, JsonElement> = vehicles[vehicle]?.telemetry?.toMap().orEmpty()

    /** The log entries a vehicle sent, in order: level, message, source, time. */
    fun log(vehicle: String): List<JsonObject> = vehicles[vehicle]?.log?.toList().orEmpty()

    /**
     * Sends a command to a vehicle and waits for its response: {"result": …} or {"error": …}.
     */
    fun sendCommand(vehicle: String, command: String, args: JsonObject = JsonObject(emptyMap()), timeoutSeconds: Long = 30): JsonObject {
        val target = requireNotNull(vehicles[vehicle]) { "No vehicle '$vehicle' is registered." }
        val id = ids.incrementAndGet()
        val response = CompletableFuture<JsonObject>()
        target.connection.pending[id] = response
        target.connection.send(buildJsonObject {
            put("type", "command")
            put("id", id)
            put("vehicle", vehicle)
            put("command", command)
            put("args", args)
        })
        return JsonObject(response.get(timeoutSeconds, TimeUnit.SECONDS).filterKeys { it == "result" || it == "error" })
    }

    private fun answerAdvertisements() {
        val buffer = ByteArray(4096)
        while (!discovery.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                discovery.receive(packet)
                val message = Json.parseToJsonElement(String(packet.data, 0, packet.length)).jsonObject
                if (message["type"]?.jsonPrimitive?.content != "vsm_advertisement") continue
                advertisers += message["name"]?.jsonPrimitive?.content.orEmpty()
                val answer = buildJsonObject {
                    put("type", "ucs_announcement")
                    put("name", name)
                    put("version", version)
                    put("port", port)
                }.toString().encodeToByteArray()
                discovery.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            } catch (e: Exception) {
                if (!discovery.isClosed) System.err.println("Discovery: ${e.message}")
            }
        }
    }

    private inner class Connection(private val socket: Socket) {
        private val writer = socket.getOutputStream().bufferedWriter()
        val pending = ConcurrentHashMap<Int, CompletableFuture<JsonObject>>()
        @Volatile
        private var user: String? = null

        init {
            thread(isDaemon = true, name = "ucs-stand-in-connection") {
                try {
                    socket.getInputStream().bufferedReader().forEachLine { line ->
                        if (line.isNotBlank()) handle(Json.parseToJsonElement(line).jsonObject)
                    }
                } catch (e: Exception) {
                    // the connection ended
                } finally {
                    socket.close()
                    vehicles.values.removeAll { it.connection === this }
                    pending.values.forEach { it.complete(buildJsonObject { put("error", "The vehicle disconnected.") }) }
                }
            }
        }

        fun send(message: JsonObject) = synchronized(writer) {
            writer.write(message.toString())
            writer.newLine()
            writer.flush()
        }

        private fun handle(message: JsonObject) {
            val vehicle = message["vehicle"]?.jsonPrimitive?.content.orEmpty()
            when (val type = message["type"]?.jsonPrimitive?.content) {
                "register" -> {
                    val holder = vehicles[vehicle]
                    if (holder != null && holder.connection !== this) {
                        send(buildJsonObject {
                            put("type", "registration_failed")
                            put("vehicle", vehicle)
                            put("reason", "A vehicle named '$vehicle' is already connected.")
                        })
                    } else {
                        vehicles[vehicle] = Vehicle(this, message.getValue("commands").jsonArray.map { it.jsonObject })
                        send(buildJsonObject {
                            put("type", "registered")
                            put("vehicle", vehicle)
                        })
                    }
                }
                "unregister" -> vehicles[vehicle]?.let { if (it.connection === this) vehicles.remove(vehicle, it) }
                "availability" -> vehicles[vehicle]?.available?.put(
                    message.getValue("command").jsonPrimitive.content,
                    message["available"]?.jsonPrimitive?.booleanOrNull == true
                )
                "telemetry" -> vehicles[vehicle]?.telemetry?.putAll(message.getValue("values").jsonObject)
                "log" -> vehicles[vehicle]?.log?.add(JsonObject(message - "type" - "vehicle"))
                "response" -> pending.remove(message.getValue("id").jsonPrimitive.int)?.complete(message)
                else -> answer(message, type)
            }
        }

        private fun answer(request: JsonObject, type: String?) {
            val outcome: Pair<String, JsonElement> = when {
                type == "login" -> {
                    val login = request["login"]?.jsonPrimitive?.content
                    if (login != null && users[login] == request["password"]?.jsonPrimitive?.content) {
                        user = login
                        "result" to buildJsonObject { put("login", login) }
                    } else {
                        user = null
                        "error" to JsonPrimitive("Wrong login or password.")
                    }
                }
                type != "routes" && type != "route" -> "error" to JsonPrimitive("Unknown request '$type'.")
                user == null -> "error" to JsonPrimitive("Not logged in.")
                type == "routes" -> "result" to buildJsonObject {
                    putJsonArray("routes") { routes.forEach { add(JsonObject(it - "route")) } }
                }
                else -> {
                    val id = request["route_id"]?.jsonPrimitive?.intOrNull
                    routes.firstOrNull { it["id"]?.jsonPrimitive?.intOrNull == id }?.get("route")
                        ?.let { "result" to it }
                        ?: ("error" to JsonPrimitive("No route $id."))
                }
            }
            send(JsonObject(mapOf("type" to JsonPrimitive("response"), "id" to request.getValue("id"), outcome)))
        }
    }

    override fun close() {
        discovery.close()
        sessions.close()
    }

    companion object {
        /** The app's default discovery port (NetworkService.DEFAULT_DISCOVERY_PORT). */
        const val DEFAULT_DISCOVERY_PORT = 47210

        /**
         * A stand-in with the users ({"login": "password"}) and routes of a data file:
         * {"users": {…}, "routes": [{"id", "name", "mission", "vehicle_platform", "modified", "route": {…}}]}.
         */
        fun fromFile(file: File, version: String, discoveryPort: Int): UcsServerStandIn {
            val data = Json.parseToJsonElement(file.readText()).jsonObject
            return UcsServerStandIn(
                users = data["users"]?.jsonObject.orEmpty().mapValues { it.value.jsonPrimitive.content },
                routes = data["routes"]?.jsonArray.orEmpty().map { it.jsonObject },
                version = version,
                discoveryPort = discoveryPort,
            )
        }
    }
}

/**
 * Runs the stand-in until "quit":
 * `main [--data file.json] [--version 6.1.0] [--discovery-port 47210]`, then, one per line:
 * `vehicles`, `commands <n>`, `telemetry <n>`, `log <n>`, `send <n> <command> [json args]` (n: the
 * number `vehicles` lists).
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val version = options["--version"] ?: "6.1.0"
    val discoveryPort = options["--discovery-port"]?.toInt() ?: UcsServerStandIn.DEFAULT_DISCOVERY_PORT
    val server = options["--data"]?.let { UcsServerStandIn.fromFile(File(it), version, discoveryPort) }
        ?: UcsServerStandIn(users = emptyMap(), version = version, discoveryPort = discoveryPort)
    println("${server.name} ${server.version}: discovery on UDP port ${server.discoveryPort}, sessions on TCP port ${server.port} (loopback).")
    server.use {
        while (true) {
            val words = readlnOrNull()?.trim()?.split(Regex("\\s+"), limit = 4) ?: break
            val vehicle = words.getOrNull(1)?.toIntOrNull()?.let { server.vehicles().getOrNull(it - 1) }
            try {
                when (words[0]) {
                    "quit" -> break
                    "vehicles" -> server.vehicles().forEachIndexed { i, name -> println("${i + 1}. $name") }
                    "commands" -> server.commands(requireNotNull(vehicle) { "No such vehicle." }).forEach(::println)
                    "telemetry" -> server.telemetry(requireNotNull(vehicle) { "No such vehicle." }).forEach { (k, v) -> println("$k = $v") }
                    "log" -> server.log(requireNotNull(vehicle) { "No such vehicle." }).forEach(::println)
                    "send" -> println(
                        server.sendCommand(
                            requireNotNull(vehicle) { "No such vehicle." },
                            words[2],
                            words.getOrNull(3)?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
                        )
                    )
                    "" -> {}
                    else -> println("Commands: vehicles, commands <n>, telemetry <n>, log <n>, send <n> <command> [json args], quit")
                }
            } catch (e: Exception) {
                println("Error: ${e.message}")
            }
        }
    }
}
