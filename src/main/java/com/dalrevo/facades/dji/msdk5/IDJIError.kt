/*
 * Wraps an SDK error in a throwable DJIError. Its message is the given text, or else "DJI Error: "
 * followed by the error's type and code.
 */
package com.dalrevo.facades.dji.msdk5

import dji.v5.common.error.IDJIError

fun IDJIError.asException(
    message: String? = null
): Throwable {
    return DJIError(buildErrorMessage(message, this), this)
}

private fun buildErrorMessage(message: String?, error: IDJIError): String = buildString {
    if (message != null) {
        append(message)
    } else {
        append("DJI Error: ")
        append("${error.errorType()}.${error.errorCode()}")
    }
}
