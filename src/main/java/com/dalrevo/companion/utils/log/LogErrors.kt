package com.dalrevo.companion.utils.log

import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

/**
 * Logs an exception that a coroutine of the scope left uncaught, instead of crashing the app.
 */
fun logErrors(): CoroutineExceptionHandler = CoroutineExceptionHandler { context, throwable ->
    Timber.e(throwable, "Unhandled exception in coroutine %s.", context)
}
