package com.dalrevo.companion.commands

import kotlinx.serialization.Serializable

/**
 * Where an uploaded library route starts: at its first waypoint, at the waypoint where its last
 * run broke off, or at a waypoint given by index.
 */
@Serializable
enum class StartOption { First, Breakpoint, Waypoint }
