package com.dalrevo.companion.settings

import java.io.File

/**
 * Application-wide settings fixed at start: where logs go and the current log file's name.
 */
data class AppSettings(
    val logDirectory: File,
    val logFileName: String,
)
