package com.dalrevo.facade.commands

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ucs.vsm.sdk.commands.CommandHandler
import ucs.vsm.sdk.commands.ExecutableCommand
import ucs.vsm.sdk.commands.command

/**
 * Turns the aircraft's distance limit on or off (the handler flips it).
 */
fun commandSwitchDistanceCheck(
    handler: CommandHandler,
    mayExecute: Flow<Boolean> = MutableStateFlow(true).asStateFlow()
): ExecutableCommand = command("switch_distance_check", mayExecute, handler)
