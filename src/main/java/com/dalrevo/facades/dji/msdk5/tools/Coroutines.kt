package com.dalrevo.facades.dji.msdk5.tools

import com.dalrevo.facades.dji.msdk5.asException

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.reflect.KFunction2

// Calls a DJI function taking a completion callback and suspends until the callback reports the result.
suspend inline fun <T1> KFunction2<T1, CommonCallbacks.CompletionCallback, Unit>.suspendCoroutine(argument: T1) =
    suspendCoroutine<Unit> {
        // Suspends until a DJI callback fires. suspendCoroutine cannot be cancelled, so a callback
        // that never fires leaves the caller suspended.
        invoke(argument, object : CommonCallbacks.CompletionCallback {
            override fun onSuccess() = it.resume(Unit)

            // DJI errors are rethrown at the suspension point, so callers handle them with
            // try/catch.
            override fun onFailure(error: IDJIError) = it.resumeWithException(error.asException())
        })
    }
