/*
 * Builds command objects for a fixed set of command names, each one a thin wrapper that passes a
 * constant name string, an availability flow and a caller's handler to the shared command or
 * compositeCommandWithResult builders. Every factory defaults mayExecute to a StateFlow that holds
 * true and is never changed, so the command stays executable unless the caller passes its own
 * flow. The handler type sets the argument shape: a plain CommandHandler for commands without
 * arguments, a CommandWithArgsHandler for typed arguments, and an UploadHandler for mission
 * upload, which is adapted into a handler that produces a result.
 */
package ucs.vsm.sdk.commands

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The name string passed to command, not the function name, is what each factory fixes; takeoff
 * uses "takeoff_command" where most others use a bare word.
 */
fun commandTakeoff(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandHandler
) = command("takeoff_command", mayExecute, handler)

fun commandLand(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandHandler
) = command("land_command", mayExecute, handler)

/**
 * Return to home is registered as "return_to_home", not under the short name the function uses.
 */
fun commandRth(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandHandler
) = command("return_to_home", mayExecute, handler)

fun commandArm(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandHandler
) = command("arm", mayExecute, handler)

fun commandDisarm(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandHandler
) = command("disarm", mayExecute, handler)

fun commandAuto(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandHandler
) = command("auto", mayExecute, handler)

fun commandManual(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandHandler
) = command("manual", mayExecute, handler)

/**
 * Hold and continue are registered as "mission_pause" and "mission_resume", names that do not
 * match their function names.
 */
fun commandHold(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandHandler
) = command("mission_pause", mayExecute, handler)

fun commandContinue(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandHandler
) = command("mission_resume", mayExecute, handler)

/**
 * Unlike the other factories, mission upload returns a CompositeCommand, and the caller's
 * UploadHandler is wrapped so that its upload outcome becomes a CommandResult.
 */
fun commandUpload(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: UploadHandler
): CompositeCommand {
    // On each execution the adapter calls upload exactly once, with the full UploadArgs, and then
    // repackages the outcome.
    val handlerAdapter = object : CommandWithArgsAndResultHandler<UploadArgs> {
        override suspend fun execute(arg: UploadArgs): CommandResult {
            val uploadResult = handler.upload(arg)

            // Use returned actions map or generate the default actions map.
            val actionsMap = uploadResult.actionsMap ?: MissionActionsMap.buildDefault(arg.subcommands)

            // Because of the fallback above, MissionUploaded always receives a non-null actions
            // map; routeId and status pass through unchanged from the upload result.
            return CommandResult.MissionUploaded(
                routeId = uploadResult.routeId,
                actionsMap = actionsMap,
                status = uploadResult.status
            )
        }
    }
    // Both type arguments are given explicitly: UploadArgs is the handler's input type and
    // MissionAction is the second type argument.
    return compositeCommandWithResult<UploadArgs, MissionAction>(
        "mission_upload",
        mayExecute,
        handler = handlerAdapter
    )
}
/**
 * This overload lets a caller pass only a handler as a positional argument; with the two-parameter
 * form, a single positional argument would bind to mayExecute.
 */
fun commandUpload(handler: UploadHandler) = commandUpload(MutableStateFlow(true).asStateFlow(), handler)

/**
 * The factories from here on take typed arguments through CommandWithArgsHandler, with one
 * argument class per command.
 */
fun commandEnableSimulator(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<EnableSimulatorArgs>
) = command("start_simulator", mayExecute, handler)

fun commandCameraTrigger(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<CameraTriggerArgs>
) = command("camera_trigger_command", mayExecute, handler)

/**
 * The commands configure, operator and enable have short generic names; only their argument types
 * tie them to Remote ID.
 */
fun commandConfigure(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<RemoteIdConfigureDroneArgs>
) = command("configure", mayExecute, handler)

fun commandOperator(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<RemoteIdConfigureOperatorArgs>
) = command("operator", mayExecute, handler)

fun commandRemoteIdEnable(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<RemoteIdEnableArgs>
) = command("enable", mayExecute, handler)

fun commandDirectVehicleControl(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<DirectControlArgs>
) = command("direct_vehicle_control", mayExecute, handler)

fun commandSetHome(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<SetHomeArgs>
) = command("set_home", mayExecute, handler)

fun commandSetFence(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<SetFenceArgs>
) = command("set_fence", mayExecute, handler)

/**
 * ReplaceWith suggests calling command directly with the same name and parameters, so migrating
 * leaves the built command unchanged.
 */
@Deprecated("Unsupported command", ReplaceWith("command(\"takeoff_mission\", mayExecute, handler)"))
fun commandTakeoffMission(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<SetHomeArgs>
) = command("takeoff_mission", mayExecute, handler)

@Deprecated("Unsupported command", ReplaceWith("command(\"land_mission\", mayExecute, handler)"))
fun commandLandMission(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<SetHomeArgs>
) = command("land_mission", mayExecute, handler)

/**
 * The command recording_control takes LidarControl arguments, and lidar_calibration takes
 * LidarCalibration.
 */
fun commandRecordingControl(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<LidarControl>
) = command("recording_control", mayExecute, handler)

fun commandLidarCalibration(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<LidarCalibration>
) = command("lidar_calibration", mayExecute, handler)

fun commandDrop(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<Drop>
) = command("drop", mayExecute, handler)

fun commandPayloadConfiguration(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<PayloadConfiguration>
) = command("payload_configuration", mayExecute, handler)

/**
 * This is the only factory here that passes hidden = true to command; every other factory leaves
 * that parameter at its default.
 */
fun commandPayloadInfo(
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow(),
    handler: CommandWithArgsHandler<DjiPayloadInfo>
) = command("payload_info", mayExecute, handler, hidden = true)
