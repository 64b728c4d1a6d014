// Stand-in for the maker's Kotlin utility library (com.sph.kotlin): the coroutine helpers the app
// calls, written from their call sites.
package com.sph.kotlin

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import org.slf4j.LoggerFactory
import kotlin.coroutines.CoroutineContext

private val log = LoggerFactory.getLogger("com.sph.kotlin.Coroutines")

/**
 * A coroutine context element that logs uncaught exceptions of the scope instead of letting them
 * reach the thread's handler.
 */
fun logErrors(): CoroutineContext = CoroutineExceptionHandler { context, throwable ->
    log.error("Uncaught exception in coroutine '{}'.", context, throwable)
}

/**
 * Receiver of the listener factories below: the listener they build hands each value on here.
 */
fun interface Emitter<T> {
    fun onValueChanged(value: T)
}

/**
 * A cold flow over a listener API: emits the current value first, then every value the listener
 * built by [make] reports; the listener is added on collection and removed when it ends.
 */
fun <T, L> callbackFlow(
    current: () -> T,
    add: (L) -> Unit,
    remove: (L) -> Unit,
    make: Emitter<T>.() -> L
): Flow<T> = kotlinx.coroutines.flow.callbackFlow {
    val listener = Emitter<T> { trySend(it) }.make()
    add(listener)
    send(current())
    awaitClose { remove(listener) }
}

/**
 * The same over an add-listener function given as the receiver, with no current value.
 */
fun <T, L> ((L) -> Unit).callbackFlow(
    remove: (L) -> Unit,
    make: Emitter<T>.() -> L
): Flow<T> {
    val add = this
    return kotlinx.coroutines.flow.callbackFlow {
        val listener = Emitter<T> { trySend(it) }.make()
        add(listener)
        awaitClose { remove(listener) }
    }
}
