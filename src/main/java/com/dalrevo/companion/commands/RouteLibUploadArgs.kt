/*
 * Serializable command arguments with a required route id, plus an optional start option and start
 * waypoint index that both default to null.
 */
package com.dalrevo.companion.commands

import kotlinx.serialization.Serializable
import ucs.vsm.sdk.commands.CommandArgs
import ucs.vsm.sdk.commands.Name

@Serializable
class RouteLibUploadArgs(
    @Name("route_id")
    val routeId: Int,
    @Name("start_from")
    val startFrom: StartOption? = null,
    @Name("start_waypoint_index")
    val startWaypointIndex: Int? = null
) : CommandArgs
