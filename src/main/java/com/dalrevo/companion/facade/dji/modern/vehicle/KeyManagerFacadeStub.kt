/*
 * Stores DJI key values in memory and notifies per-key listeners, serving as an IKeyManager with
 * no SDK behind it. A write stores the value and pushes it synchronously to every listener
 * registered for that key. Both flow() and listen() register listeners in the same map, keyed by a
 * holder object. Actions do nothing and report success with a null result.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import dji.sdk.keyvalue.key.DJIKey
import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.interfaces.IKeyManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The app's own key store: it serves as the key manager where no SDK runs (the simulator path).
 */
class KeyManagerFacadeStub : IKeyManager {

    /**
     * Holds the last value written for each key, and a key never written has no entry.
     */
    private val cachedValues = mutableMapOf<DJIKey<*>, Any?>()
    /**
     * Each key maps holder to listener, so a holder has at most one listener per key and
     * registering again replaces it.
     */
    private val valueChangeListeners = mutableMapOf<DJIKey<*>, MutableMap<Any, ValueChangeListener>>()

    /**
     * Listeners run on the caller's thread, in map iteration order, and neither map is locked.
     */
    fun <T> DJIKey<T>.setValue(value: T) {
        cachedValues[this] = value
        valueChangeListeners[this]?.forEach { (_, listener) ->
            listener.onChange(value)
        }
    }

    fun <T> DJIKey<T>.flow(): Flow<T> = callbackFlow {
        // A stored null counts as no value, so a collector starts with the cached value only when
        // it is non-null and then receives every later write.
        if (cachedValues[this@flow] != null) {
            @Suppress("UNCHECKED_CAST")
            send(cachedValues[this@flow] as T)
        }
        if (valueChangeListeners[this@flow] == null) {
            valueChangeListeners[this@flow] = mutableMapOf()
        }
        // Unique token identifying this collector's listener
        val holder = Any()
        // trySend never suspends the writer, so a value is dropped if this collector's channel
        // buffer is full.
        valueChangeListeners[this@flow]?.set(holder, object : ValueChangeListener {
            override fun onChange(value: Any?) {
                @Suppress("UNCHECKED_CAST")
                trySend(value as T)
            }
        })
        // Removing by holder on cancellation leaves other collectors of the same key registered,
        // and the inner map stays even when it is empty.
        awaitClose { valueChangeListeners[this@flow]?.remove(holder) }
    }

    @Suppress("UNCHECKED_CAST")
    @JvmName("getCachedValue")
    fun <T> DJIKey<T>.getValue(): T = cachedValues[this] as T

    fun <T, R> DJIKey.ActionKey<T, R>.runAction() = Unit

    /**
     * The old value is always reported as null, and no current value is emitted when the listener
     * is registered.
     */
    override fun <T> listen(key: DJIKey<T>, holder: Any, listener: CommonCallbacks.KeyListener<T>) {
        @Suppress("UNCHECKED_CAST")
        valueChangeListeners.getOrPut(key) { mutableMapOf() }[holder] =
            ValueChangeListener { listener.onValueChange(null, it as T) }
    }

    override fun cancelListen(key: DJIKey<*>, holder: Any) {
        valueChangeListeners[key]?.remove(holder)
    }

    override fun <T> getValue(key: DJIKey<T>): T = key.getValue()

    override fun <T> setValue(key: DJIKey<T>, value: T, callback: CommonCallbacks.CompletionCallback) {
        key.setValue(value)
        callback.onSuccess()
    }

    /**
     * Success always carries a null result whatever R is.
     */
    override fun <P, R> performAction(key: DJIKey.ActionKey<P, R>, callback: CommonCallbacks.CompletionCallbackWithParam<R>) {
        key.runAction()
        callback.onSuccess(null)
    }

    fun interface ValueChangeListener {
        fun onChange(value: Any?)
    }
}
