/*
 * Simulates the SDK's payload manager so the companion code can run without an aircraft. Bytes
 * passed to emitBytes reach every listener registered through addPayloadDataListener. Basic-info
 * listeners get a single connected update when they are added. sendDataToPayload completes its
 * callback later on a background coroutine, never on the caller's thread.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import dji.sdk.keyvalue.value.payload.WidgetValue
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.ErrorType
import dji.v5.common.error.IDJIError
import dji.v5.manager.aircraft.payload.data.PayloadBasicInfo
import dji.v5.manager.aircraft.payload.listener.PayloadBasicInfoListener
import dji.v5.manager.aircraft.payload.listener.PayloadDataListener
import dji.v5.manager.aircraft.payload.listener.PayloadWidgetInfoListener
import dji.v5.manager.interfaces.IPayloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PayloadManagerStub : IPayloadManager {

    companion object {
        val log: Logger = LoggerFactory.getLogger(PayloadManagerStub::class.java)
    }

    /**
     * Listeners are kept in registration order and duplicates are allowed, so a listener added
     * twice gets each frame twice and one remove call drops only its first entry.
     */
    private val payloadDataListeners = mutableListOf<PayloadDataListener>()

    /**
     * SupervisorJob keeps a failure in one launched child, such as a throwing callback, from
     * cancelling the scope, so later sendDataToPayload calls can still launch.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Runs synchronously on the caller's thread and hands the same array instance to each listener
     * in turn.
     */
    fun emitBytes(bytes: ByteArray) {
        payloadDataListeners.forEach { it.onDataFromPayloadUpdate(bytes) }
    }

    override fun init() {
        TODO("Not yet implemented")
    }

    override fun destroy() {
        TODO("Not yet implemented")
    }

    /**
     * The simulated payload is a connected Skyhub, whose frames come through emitBytes.
     */
    override fun addPayloadBasicInfoListener(listener: PayloadBasicInfoListener) {
        // The update is delivered before this method returns, and the listener is not stored, so
        // it never receives a later update.
        listener.onPayloadBasicInfoUpdate(PayloadBasicInfo(true, "SkyHub simulator"))
    }

    /**
     * There is nothing to remove because the add method keeps no reference to the listener.
     */
    override fun removePayloadBasicInfoListener(listener: PayloadBasicInfoListener) = Unit

    override fun clearAllPayloadBasicInfoListener() {
        TODO("Not yet implemented")
    }

    override fun addPayloadWidgetInfoListener(listener: PayloadWidgetInfoListener) {
        TODO("Not yet implemented")
    }

    override fun removePayloadWidgetInfoListener(listener: PayloadWidgetInfoListener) {
        TODO("Not yet implemented")
    }

    override fun clearAllPayloadWidgetInfoListener() {
        TODO("Not yet implemented")
    }

    override fun addPayloadDataListener(listener: PayloadDataListener) {
        payloadDataListeners.add(listener)
    }

    override fun removePayloadDataListener(listener: PayloadDataListener) {
        payloadDataListeners.remove(listener)
    }

    override fun clearAllPayloadDataListener() {
        payloadDataListeners.clear()
    }

    override fun pullWidgetInfoFromPayload(callback: CommonCallbacks.CompletionCallback) {
        TODO("Not yet implemented")
    }

    override fun setWidgetValue(value: WidgetValue, callback: CommonCallbacks.CompletionCallback) {
        TODO("Not yet implemented")
    }

    override fun sendDataToPayload(data: ByteArray?, callback: CommonCallbacks.CompletionCallback) {
        // A null data argument is logged as "null", because contentToString accepts a nullable
        // array.
        log.debug("'sendDataToPayload' called with data=${data.contentToString()}")
        // Simulated delivery: answers after a short delay and fails at random about once in eleven calls
        coroutineScope.launch {
            // This suspends only the coroutine, not a thread, and the callback then runs on a
            // Default-dispatcher thread.
            delay(500)
            if ((0..10).random() == 0) {
                callback.onFailure(object : IDJIError {
                    override fun errorType() = ErrorType.PAYLOAD
                    override fun errorCode() = "TEST_ERROR_CODE"
                    override fun description() = "Random error sending data to payload."
                    override fun hint(): String? = null
                    override fun innerCode(): String? = null
                    // This reports true for any code passed in, so callers that test for a
                    // specific code always get a match.
                    override fun isError(code: String?) = true
                })
            } else {
                callback.onSuccess()
            }
        }
    }

}
