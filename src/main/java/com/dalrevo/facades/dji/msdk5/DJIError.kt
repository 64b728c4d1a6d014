package com.dalrevo.facades.dji.msdk5

import dji.v5.common.error.IDJIError

/**
 * A wrapper for the internal DJI's IDJIError which also is Throwable and can be thrown
 * in case a DJI's operation fails and further info is needed to be kept.
 */
class DJIError(
    message: String?,
    val error: IDJIError
) : Throwable(message)
