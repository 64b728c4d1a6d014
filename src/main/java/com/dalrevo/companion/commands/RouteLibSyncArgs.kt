/*
 * Defines a serializable command-argument type carrying one integer, objectId.
 */
package com.dalrevo.companion.commands

import kotlinx.serialization.Serializable
import ucs.vsm.sdk.commands.CommandArgs
import ucs.vsm.sdk.commands.Name

/**
 * Being private, the class is visible only within this file.
 */
@Serializable
private class RouteLibSyncArgs(
    @Name("object_id")
    val objectId: Int): CommandArgs
