package com.dalrevo.companion.ui.screen.main.state

/** The links the top bar shows a connection dot for. */
enum class IndicatorType {
    Ugcs,
    Skyhub,
}
