package com.dalrevo.companion.offline.route

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * An event (a back press) that a panel hands on to the parts it shows: the listeners composed at
 * the time are asked, the latest first, until one handles it.
 */
class Event {

    enum class HandlingResult { Handled, Ignored }

    private val listeners = mutableListOf<() -> HandlingResult>()

    /** Listens to the event while the caller stays composed. */
    @Composable
    fun listen(handler: () -> HandlingResult) {
        val current by rememberUpdatedState(handler)
        DisposableEffect(this) {
            val listener = { current() }
            listeners += listener
            onDispose { listeners -= listener }
        }
    }

    /** Hands the event to the listeners; [HandlingResult.Ignored] when none of them handles it. */
    fun fire(): HandlingResult =
        if (listeners.asReversed().any { it() == HandlingResult.Handled }) HandlingResult.Handled else HandlingResult.Ignored
}
