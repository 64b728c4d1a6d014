package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facades.dji.msdk5.DjiToFutureAdapter
import dji.sdk.keyvalue.key.DJIActionKeyInfo
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.v5.et.create
import dji.v5.manager.interfaces.IKeyManager
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val defaultKeyManager: IKeyManager by KoinJavaComponent.inject(IKeyManager::class.java)

/**
 * Retrieves flow of values of [this] key from the key manager.
 */
fun <T> DJIKey<T>.flow(keyManager: IKeyManager = defaultKeyManager): Flow<T> = callbackFlow {
    // A fresh object per collector, so cancelListen removes only this collector's listener.
    val listenerKey = Any()
    val lock = Any()
    val currentValueSent = AtomicBoolean(false)
    var pending: ArrayDeque<T>? = ArrayDeque()

    val key = this@flow

    // Values arriving before the current value has been sent are buffered and sent right after it
    keyManager.listen(key, listenerKey) { _, newValue ->
        @Suppress("UNCHECKED_CAST")
        val newValue = newValue as T

        // Once the flag is set, values skip the lock and go straight to the channel.
        if (currentValueSent.get()) {
            trySendToChannel(key, newValue)
        } else {
            synchronized(lock) {
                // Checked again inside the lock because the flag may have been set while this
                // callback was waiting for it.
                if (currentValueSent.get()) {
                    trySendToChannel(key, newValue)
                } else {
                    pending?.addLast(newValue)
                }
            }
        }
    }

    val current = keyManager.getValue(key)
    synchronized(lock) {
        // Sending the current value and the buffered ones under the lock, before the flag is set,
        // makes the current value come first and keeps the buffered values in arrival order.
        trySend(current)
        pending?.forEach { trySendToChannel(key, it) }
        currentValueSent.set(true)
        // From here on callbacks always see the flag set, so the buffer is no longer reached.
        pending = null
    }

    // Keeps the flow open until the collector cancels, then stops listening.
    awaitClose { keyManager.cancelListen(key, listenerKey) }
}

private val log: Logger = LoggerFactory.getLogger("DjiKeyManager")

private fun <T> ProducerScope<T>.trySendToChannel(key: DJIKey<T>, value: T) {
    val result = trySend(value)
    // A closed channel means the collector is gone, so the value is dropped silently. Other
    // failures, such as a full buffer, are logged.
    if (result.isClosed) return
    if (result.isFailure) {
        val ex = result.exceptionOrNull()
        log.error("Failed to send value for '$key'.", ex)
    }
}

/**
 * Retrieves flow of values of the key from the key manager.
 *
 * @param index component index (for multi-component keys)
 */
fun <T> DJIKeyInfo<T>.flow(index: Int, keyManager: IKeyManager = defaultKeyManager): Flow<T> {
    return create(index).flow(keyManager)
}

/**
 * Retrieves flow of values of the key from the key manager.
 */
fun <T> DJIKeyInfo<T>.flow(keyManager: IKeyManager = defaultKeyManager): Flow<T> {
    return create().flow(keyManager)
}

/**
 * The same in plain form: flow(key) and flow(key, index).
 */
fun <T> flow(key: DJIKeyInfo<T>, index: Int = 0): Flow<T> = key.flow(index)

/**
 * Gets value from the key manager.
 */
fun <T> DJIKeyInfo<T>.getValue(keyManager: IKeyManager = defaultKeyManager): T? {
    return keyManager.getValue(create())
}

/**
 * Sets value to the key manager.
 */
suspend fun <T> DJIKeyInfo<T>.setValue(value: T, keyManager: IKeyManager = defaultKeyManager) {
    DjiToFutureAdapter.suspendCoroutine(keyManager::setValue, create(), value)
}

/**
 * Sets value to the key manager.
 *
 * @param index component index (for multi-component keys)
 */
suspend fun <T> DJIKeyInfo<T>.setValue(index: Int, value: T, keyManager: IKeyManager = defaultKeyManager) {
    DjiToFutureAdapter.suspendCoroutine(keyManager::setValue, create(index), value)
}

/**
 * Performs action from the key manager.
 */
suspend fun <T, R> DJIActionKeyInfo<T, R>.runAction() {
    DjiToFutureAdapter.suspendCoroutineWithResult(defaultKeyManager::performAction, create())
}

/**
 * The same in plain form: runAction(key).
 */
@JvmName("runActionOf")
suspend fun <T, R> runAction(key: DJIActionKeyInfo<T, R>) = key.runAction()

/**
 * Waits until the key has a value other than null and returns it.
 *
 * @return first non-null value.
 */
suspend fun <T> DJIKey<T>.firstNotNull(): T = flow().filterNotNull().first()

/**
 * Waits until the key has a value other than `null` and returns it.
 *
 * @return first non-null value.
 */
suspend fun <T> DJIKeyInfo<T>.firstNotNull(): T = create().firstNotNull()

/**
 * Returns key functions that fail with [TimeoutException] when [timeout] elapses.
 */
suspend fun <T> DJIKey<T>.withTimeout(timeout: Duration): KeySuspendFunctions<T> {
    return object : KeySuspendFunctions<T> {
        override suspend fun firstNotNull(): T {
            // firstNotNull never returns null, so a null here means the timeout elapsed.
            return withTimeoutOrNull(timeout) { this@withTimeout.firstNotNull() }
                ?: throw TimeoutException("Getting value for '$this' timed out.")
        }
    }
}

suspend fun <T> DJIKeyInfo<T>.withTimeout(timeout: Duration): KeySuspendFunctions<T> = create().withTimeout(timeout)
