/*
 * Turns callback-based DJI SDK calls into suspending functions. The companion's plain functions
 * take an SDK method reference plus its arguments and pass them to extension functions on the same
 * function type. Each extension calls the method with an anonymous callback inside
 * suspendCoroutine and waits until the SDK reports back. On success it resumes with Unit or the
 * callback's result; on failure it resumes with the DJIError built by asException, so the caller
 * sees that error thrown. The JvmName annotations expose these functions to Java as callSuspending
 * and callSuspendingWithResult.
 */
package com.dalrevo.facades.dji.msdk5

import dji.v5.common.callback.CommonCallbacks.CompletionCallback
import dji.v5.common.callback.CommonCallbacks.CompletionCallbackWithParam
import dji.v5.common.error.IDJIError

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Suspending wrappers for DJI SDK operations that report their completion through callbacks.
class DjiToFutureAdapter {
    companion object {
        /**
         * The same calls in plain form, e.g. suspendCoroutine(manager::pauseMission).
         */
        @JvmName("callSuspending")
        suspend fun suspendCoroutine(call: (CompletionCallback) -> Unit) = call.suspendCoroutine()

        /**
         * These overloads share one JVM name, and Java tells them apart by their parameter types.
         */
        @JvmName("callSuspending")
        suspend fun <T1> suspendCoroutine(call: (T1, CompletionCallback) -> Unit, argument: T1) = call.suspendCoroutine(argument)

        /**
         * Both arguments are passed in order, ahead of the callback.
         */
        @JvmName("callSuspending")
        suspend fun <T1, T2> suspendCoroutine(call: (T1, T2, CompletionCallback) -> Unit, firstArgument: T1, secondArgument: T2) =
            call.suspendCoroutine(firstArgument, secondArgument)

        /**
         * Returns whatever value the SDK passes to onSuccess; a failure is thrown rather than
         * returned.
         */
        @JvmName("callSuspendingWithResult")
        suspend fun <R> suspendCoroutineWithResult(call: (CompletionCallbackWithParam<R>) -> Unit): R =
            call.suspendCoroutineWithResult()

        @JvmName("callSuspendingWithResult")
        suspend fun <T, R> suspendCoroutineWithResult(call: (T, CompletionCallbackWithParam<R>) -> Unit, argument: T): R =
            call.suspendCoroutineWithResult(argument)

        /**
         * The wait cannot be cancelled: suspendCoroutine ends only when the SDK calls onSuccess or
         * onFailure, and calling either one a second time throws IllegalStateException.
         */
        suspend fun ((CompletionCallback) -> Unit).suspendCoroutine() {
            kotlin.coroutines.suspendCoroutine { continuation ->
                this@suspendCoroutine.invoke(object : CompletionCallback {
                    override fun onSuccess() {
                        continuation.resume(Unit)
                    }

                    // No message is supplied here, so the error message falls back to the error's
                    // type and code.
                    override fun onFailure(error: IDJIError) {
                        continuation.resumeWithException(
                            error.asException()
                        )
                    }
                })
            }
        }

        /**
         * The argument is handed to the SDK call ahead of the callback.
         */
        suspend fun <T1> ((T1, CompletionCallback) -> Unit).suspendCoroutine(
            argument: T1
        ) {
            kotlin.coroutines.suspendCoroutine { continuation ->
                this@suspendCoroutine.invoke(argument, object : CompletionCallback {
                    override fun onSuccess() {
                        continuation.resume(Unit)
                    }

                    // In every wrapper a failure becomes an exception rather than a return value,
                    // so callers handle it with try/catch.
                    override fun onFailure(error: IDJIError) {
                        continuation.resumeWithException(
                            error.asException()
                        )
                    }
                })
            }
        }

        /**
         * Works the same way as the no-argument version; only the arguments placed before the
         * callback differ.
         */
        suspend fun <T1, T2> ((T1, T2, CompletionCallback) -> Unit).suspendCoroutine(
            firstArgument: T1,
            secondArgument: T2
        ) {
            kotlin.coroutines.suspendCoroutine { continuation ->
                this@suspendCoroutine.invoke(firstArgument, secondArgument, object : CompletionCallback {
                    override fun onSuccess() {
                        continuation.resume(Unit)
                    }

                    override fun onFailure(error: IDJIError) {
                        continuation.resumeWithException(
                            error.asException()
                        )
                    }
                })
            }
        }

        /**
         * Resumes with the result given to onSuccess, so the suspending call returns exactly that
         * value.
         */
        suspend fun <R> ((CompletionCallbackWithParam<R>) -> Unit).suspendCoroutineWithResult(): R {
            return kotlin.coroutines.suspendCoroutine { continuation ->
                this@suspendCoroutineWithResult.invoke(object :
                    CompletionCallbackWithParam<R> {
                    override fun onSuccess(result: R) {
                        continuation.resume(result)
                    }

                    override fun onFailure(error: IDJIError) {
                        continuation.resumeWithException(
                            error.asException()
                        )
                    }
                })
            }
        }

        suspend fun <T, R> ((T, CompletionCallbackWithParam<R>) -> Unit).suspendCoroutineWithResult(
            argument: T
        ): R {
            return kotlin.coroutines.suspendCoroutine { continuation ->
                this@suspendCoroutineWithResult.invoke(argument, object :
                    CompletionCallbackWithParam<R> {
                    // The argument comes before the callback, which matches SDK methods whose last
                    // parameter is the callback.
                    override fun onSuccess(result: R) {
                        continuation.resume(result)
                    }

                    override fun onFailure(error: IDJIError) {
                        continuation.resumeWithException(
                            error.asException()
                        )
                    }
                })
            }
        }
    }
}
