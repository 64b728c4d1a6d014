package com.dalrevo.companion.ui.screen.main.state

/** A telemetry value with its caption and what it measures. */
data class ValueWithLabel<T>(
    val label: String,
    val value: T,
    val semantic: SemanticType,
)
