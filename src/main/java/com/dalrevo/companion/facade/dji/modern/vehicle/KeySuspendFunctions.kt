/*
 * Suspends until a non-null value of T is available or throws TimeoutException.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import java.util.concurrent.TimeoutException

interface KeySuspendFunctions<T> {

    @Throws(TimeoutException::class)
    suspend fun firstNotNull(): T
}
