package com.dalrevo.companion.ui

/**
 * The state of a request whose result the UI shows: still loading, its value, or the failure.
 */
sealed class RequestResult<out T> {
    data object Loading : RequestResult<Nothing>()

    data class Success<T>(val value: T) : RequestResult<T>()

    data class Error(val exception: Throwable) : RequestResult<Nothing>()
}
