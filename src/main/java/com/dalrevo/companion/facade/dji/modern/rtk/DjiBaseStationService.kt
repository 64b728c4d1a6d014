/*
 * Holds a supervisor coroutine scope on the default dispatcher that close cancels, and instances
 * come from the companion's create. The companion's startService resolves the RTK center from Koin
 * under the IRTKCenter binding, reads its station manager and logs, without touching any instance.
 */
package com.dalrevo.companion.facade.dji.modern.rtk

import dji.v5.manager.aircraft.rtk.RTKCenter
import dji.v5.manager.interfaces.IRTKCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiBaseStationService : AutoCloseable {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. Nothing in this class
     * launches into the scope.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun close() {
        coroutineScope.cancel()
        log.debug("NTRIP RTK service closed.")
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(DjiBaseStationService::class.java)

        fun create(): DjiBaseStationService {
            log.debug("Creating Base Station service.")
            return DjiBaseStationService()
        }

        @Suppress("UNUSED_VARIABLE")
        suspend fun startService() {
            val rtkCenterScoped = KoinJavaComponent.inject<RTKCenter>(IRTKCenter::class.java)
            val rtkCenter = rtkCenterScoped.value
            val rtkStationManager = rtkCenter.rtkStationManager

            log.debug("Base Station RTK service started. (fiction)")
        }
    }
}
