package com.dalrevo.companion.ui.screen.main.state

/** Whether a link named [name] is up. */
data class ConnectionStatus(
    val isConnected: Boolean,
    val name: String,
)
