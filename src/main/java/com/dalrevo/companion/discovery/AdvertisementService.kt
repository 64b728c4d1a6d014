/*
 * Sends one fixed JSON advertisement through NetworkService every two seconds on a background
 * scope, from construction until close() cancels it.
 */
package com.dalrevo.companion.discovery

import com.dalrevo.companion.BuildConfig
import com.dalrevo.companion.NetworkService
import com.dalrevo.companion.utils.log.logErrors
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Announces this vehicle link to the UgCS servers of the discovery address every
 * [PERIOD_MILLIS]; each server answers with its own announcement ([UcsDiscoveringService]).
 */
class AdvertisementService(private val networkService: NetworkService) : AutoCloseable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + logErrors())

    init {
        scope.launch {
            // Built once, outside the loop, because its fields never change while the app runs.
            val advertisement = buildJsonObject {
                put("type", "vsm_advertisement")
                put("name", "UgCS Companion")
                put("version", BuildConfig.VERSION_NAME)
            }
            while (true) {
                // Only IOException is caught, so a failed send is logged and retried at the next
                // period; any other exception ends the loop.
                try {
                    networkService.send(advertisement)
                } catch (e: IOException) {
                    Timber.w("Advertisement failed: %s", e.message)
                }
                delay(PERIOD_MILLIS)
            }
        }
    }

    override fun close() = scope.cancel()

    companion object {
        // Also sets the expiry sweep period of UcsDiscoveringService, and three of it make that
        // service's server timeout.
        const val PERIOD_MILLIS = 2_000L
    }
}
