package ucs.vsm.sdk.commands

import com.dalrevo.vsm.telemetry.VehicleLog
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialInfo
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlinx.coroutines.flow.Flow

/**
 * Marker of the argument classes of commands; they are kotlinx-serializable and name their
 * fields on the wire with [Name].
 */
interface CommandArgs

/**
 * The field name a command argument has on the wire.
 */
@OptIn(ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
annotation class Name(val value: String)

/**
 * A command the ground station can send to the vehicle.
 */
interface ExecutableCommand {
    val name: String

    /**
     * Whether the command may be executed now; the ground station shows it greyed out otherwise.
     */
    val mayExecute: Flow<Boolean>

    /**
     * A hidden command is executable but not offered to the operator.
     */
    val hidden: Boolean

    suspend fun execute(args: JsonObject): CommandResult
}

/**
 * A command whose arguments carry a list of subcommands (for example the actions of a route).
 */
interface CompositeCommand : ExecutableCommand {
    /**
     * The wire names of the subcommands the command accepts.
     */
    val subcommands: List<String>
}

sealed class CommandResult {
    data object Done : CommandResult()

    data class MissionUploaded(
        val routeId: Int,
        val actionsMap: Map<Int, Int>,
        val status: String?
    ) : CommandResult()
}

fun interface CommandHandler {
    suspend fun execute()
}

fun interface CommandWithArgsHandler<T> {
    suspend fun execute(arg: T)
}

fun interface CommandWithArgsAndResultHandler<T> {
    suspend fun execute(arg: T): CommandResult
}

/**
 * The commands of one vehicle component, looked up by name.
 */
class CommandList<out T : ExecutableCommand>(private val commands: List<T>) : List<T> by commands {
    operator fun get(name: String): T? = commands.firstOrNull { it.name == name }
}

fun <T : ExecutableCommand> List<T>.asCommandList(): CommandList<T> = CommandList(this)

/**
 * Something that offers commands to the ground station.
 */
interface Interactive {
    val commands: CommandList<ExecutableCommand>
}

/**
 * Reads command arguments from their wire form; unknown fields are ignored.
 */
@OptIn(ExperimentalSerializationApi::class)
val commandArgsFormat = Json {
    ignoreUnknownKeys = true
    namingStrategy = object : JsonNamingStrategy {
        override fun serialNameForJson(descriptor: SerialDescriptor, elementIndex: Int, serialName: String): String =
            descriptor.getElementAnnotations(elementIndex).filterIsInstance<Name>().firstOrNull()?.value ?: serialName
    }
}

@PublishedApi
internal class SimpleCommand(
    override val name: String,
    override val mayExecute: Flow<Boolean>,
    override val hidden: Boolean,
    private val run: suspend (JsonObject) -> CommandResult
) : ExecutableCommand {
    override suspend fun execute(args: JsonObject): CommandResult = run(args)

    override fun toString(): String = "Command '$name'"
}

@PublishedApi
internal class SimpleCompositeCommand(
    name: String,
    mayExecute: Flow<Boolean>,
    hidden: Boolean,
    override val subcommands: List<String>,
    run: suspend (JsonObject) -> CommandResult
) : CompositeCommand, ExecutableCommand by SimpleCommand(name, mayExecute, hidden, run)

@PublishedApi
internal fun <T> decodeArgs(deserializer: DeserializationStrategy<T>, args: JsonObject): T =
    commandArgsFormat.decodeFromJsonElement(deserializer, args)

fun command(
    name: String,
    mayExecute: Flow<Boolean>,
    handler: CommandHandler,
    hidden: Boolean = false
): ExecutableCommand = SimpleCommand(name, mayExecute, hidden) {
    handler.execute()
    CommandResult.Done
}

inline fun <reified T : CommandArgs> command(
    name: String,
    mayExecute: Flow<Boolean>,
    handler: CommandWithArgsHandler<T>,
    hidden: Boolean = false
): ExecutableCommand {
    val deserializer: KSerializer<T> = serializer()
    return SimpleCommand(name, mayExecute, hidden) { args ->
        handler.execute(decodeArgs(deserializer, args))
        CommandResult.Done
    }
}

/**
 * A command with arguments and a result whose arguments carry subcommands of the sealed type [S];
 * the subcommand names offered are the serial names of the subclasses of [S].
 */
@OptIn(ExperimentalSerializationApi::class)
inline fun <reified T : CommandArgs, reified S : Any> compositeCommandWithResult(
    name: String,
    mayExecute: Flow<Boolean>,
    handler: CommandWithArgsAndResultHandler<T>,
    hidden: Boolean = false
): CompositeCommand {
    val deserializer: KSerializer<T> = serializer()
    // A sealed class is described by (type, value); the value element lists the subclasses.
    val subcommands = serializer<S>().descriptor.getElementDescriptor(1).elementNames.toList()
    return SimpleCompositeCommand(name, mayExecute, hidden, subcommands) { args ->
        handler.execute(decodeArgs(deserializer, args))
    }
}

/**
 * The side a failure comes from: the checks of this application raise IllegalStateException or
 * IllegalArgumentException (check, require, error); anything else was raised by the vehicle.
 */
fun Throwable.getSource(): VehicleLog.Source = when (this) {
    is IllegalStateException, is IllegalArgumentException -> VehicleLog.Source.Vsm
    else -> VehicleLog.Source.Vehicle
}
