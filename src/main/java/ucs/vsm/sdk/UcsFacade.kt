package ucs.vsm.sdk

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import org.slf4j.LoggerFactory
import ucs.vsm.sdk.commands.CommandResult
import ucs.vsm.sdk.commands.ExecutableCommand
import ucs.vsm.sdk.commands.Interactive
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The application's side of the link to the UgCS ground station: it holds the registered
 * vehicles, runs the commands the station sends to them and reports link events.
 *
 * The network connection to the server (discovery, session, wire protocol) is not part of this
 * class yet; it comes with the ground-station connection work and feeds [execute].
 */
class UcsFacade : AutoCloseable {

    sealed class Event {
        data class VehicleRegistered(val name: String) : Event()
        data class VehicleRegistrationFailed(val name: String, val reason: String) : Event()
    }

    private val mutableEvents = MutableSharedFlow<Event>(replay = 1, extraBufferCapacity = 16)
    val events: SharedFlow<Event> = mutableEvents.asSharedFlow()

    private class Vehicle(val name: String, val interactive: Interactive)

    private val vehicles = CopyOnWriteArrayList<Vehicle>()

    @Volatile
    private var closed = false

    /**
     * Offers the commands of [vehicle] to the station under [name]. A name is registered once.
     */
    fun registerVehicle(name: String, vehicle: Interactive) {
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
        vehicles += Vehicle(name, vehicle)
        mutableEvents.tryEmit(Event.VehicleRegistered(name))
    }

    fun unregisterVehicle(name: String) {
        vehicles.removeAll { it.name == name }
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

    override fun close() {
        closed = true
        vehicles.clear()
    }

    companion object {
        private val log = LoggerFactory.getLogger(UcsFacade::class.java)
    }
}
