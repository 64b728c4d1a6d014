/*
 * Turns the health entries streamed by the DJI device health manager into a list of
 * Health.Information, dropping entries with neither a title nor a description and folding the DJI
 * warning levels into three levels. The mapped flow is shared as a state flow in a private scope
 * that starts collecting at construction and keeps the latest list. Calling close cancels that
 * scope, which ends the subscription.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.sph.kotlin.logErrors
import com.dalrevo.companion.facade.dji.modern.facades.msdk5.listenDeviceHealth
import com.dalrevo.facade.vehicle.Health
import dji.v5.manager.diagnostic.WarningLevel
import dji.v5.manager.interfaces.IDeviceHealthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Device health for DJI MSDK V5 vehicles.
 *
 * Maps the device health entries reported by the SDK to [Health.Information],
 * grouping the DJI warning levels into [Health.Level].
 */
class DjiHealth : Health(), AutoCloseable {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(DjiHealth::class.java)
    }

    /**
     * SupervisorJob stops one failed child from cancelling the whole scope, and
     * Dispatchers.Default runs the mapping off the caller's thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + logErrors())

    /**
     * Koin resolves this lazily, but the initializer of information reads it during construction,
     * so IDeviceHealthManager must already be registered when DjiHealth is created.
     */
    private val deviceHealthManager by KoinJavaComponent.inject<IDeviceHealthManager>(IDeviceHealthManager::class.java)

    /**
     * Readers get an empty list until the first report arrives, and a list equal to the current
     * value is not emitted again.
     */
    override val information: Flow<List<Information>> = deviceHealthManager.listenDeviceHealth()
        .map { informationList ->
            val information = ArrayList<Information>()

            informationList.forEach {
                val title = it.title()
                val description = it.description()

                // A null title or description counts as blank. An entry with only one of the two
                // is kept, and the missing one becomes an empty string.
                if (title.isNullOrBlank() && description.isNullOrBlank()) {
                    log.atDebug().log("Received health info, without title and description: {}", it.informationCode())
                    // Skip entries that carry neither a title nor a description
                    return@forEach
                }
                information.add(
                    Information(
                        title.orEmpty().trim(),
                        description.orEmpty().trim(),
                        when (it.warningLevel()) {
                            WarningLevel.NORMAL -> Level.Normal
                            WarningLevel.NOTICE -> Level.Normal
                            WarningLevel.CAUTION -> Level.Warning
                            WarningLevel.WARNING -> Level.Critical
                            WarningLevel.SERIOUS_WARNING -> Level.Critical
                            WarningLevel.UNKNOWN -> Level.Critical
                        }
                    )
                )
            }

            information
        }
        .onEach { log.atDebug().log("Received health information: {}", it) }
        .stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    /**
     * After cancel, information stops updating and keeps its last list.
     */
    override fun close() {
        coroutineScope.cancel()
    }
}
