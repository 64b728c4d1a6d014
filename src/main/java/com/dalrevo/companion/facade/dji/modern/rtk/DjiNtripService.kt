/*
 * Starts the aircraft's network RTK correction stream from NTRIP settings. The companion's
 * startService gets the RTK center from Koin and hands the converted settings to its custom RTK
 * manager. It then initialises that manager, selects the NTRIP network service as reference
 * source, and restarts the network service in WGS84. Two SDK error codes become
 * IllegalArgumentException. The closable instance only owns a coroutine scope that close cancels.
 */
package com.dalrevo.companion.facade.dji.modern.rtk

import com.dalrevo.facade.rtk.NtripSettings
import com.dalrevo.facades.dji.msdk5.DJIError
import com.dalrevo.facades.dji.msdk5.ErrorCodes
import com.dalrevo.facades.dji.msdk5.setRTKReferenceStationSource
import com.dalrevo.facades.dji.msdk5.startNetworkRTKService
import com.dalrevo.facades.dji.msdk5.stopNetworkRTKService
import dji.rtk.CoordinateSystem
import dji.sdk.keyvalue.value.rtkbasestation.RTKCustomNetworkSetting
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource
import dji.v5.manager.aircraft.rtk.RTKCenter
import dji.v5.manager.interfaces.IRTKCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DjiNtripService : AutoCloseable {
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun close() {
        coroutineScope.cancel()
        log.debug("NTRIP RTK service closed.")
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(DjiNtripService::class.java)

        fun create(): DjiNtripService {
            log.debug("Creating NTRIP RTK service.")
            return DjiNtripService()
        }

        suspend fun startService(ntripSettings: NtripSettings) {
            val rtkCenterScoped = KoinJavaComponent.inject<RTKCenter>(IRTKCenter::class.java)
            val rtkCenter = rtkCenterScoped.value
            val rtkManager = rtkCenter.customRTKManager

            // Settings are written and the manager initialised before the source is switched and
            // the service started, so the restart below connects with these values.
            rtkManager.setCustomNetworkRTKSettings(ntripSettings.toDji())
            rtkManager.init()
            rtkCenter.setRTKReferenceStationSource(RTKReferenceStationSource.NTRIP_NETWORK_SERVICE)

            log.debug("Starting NTRIP RTK service.")
            try {
                // Stopping first restarts a service that may already be running, so the new
                // settings replace the old ones.
                rtkManager.stopNetworkRTKService()
                rtkManager.startNetworkRTKService(CoordinateSystem.WGS84)
            } catch (ex: DJIError) {
                // Invalid settings and a wrong server both surface as IllegalArgumentException
                // with the DJIError as cause. Any other code rethrows the DJIError unchanged.
                when (ex.error.errorCode()) {
                    ErrorCodes.RTK_SETTINGS_INVALID_ERROR_CODE -> throw IllegalArgumentException("Invalid parameters.", ex)
                    ErrorCodes.RTK_SERVER_SETTINGS_WRONG_ERROR_CODE -> throw IllegalArgumentException("Cannot connect to server.", ex)
                    else -> throw ex
                }
            }

            log.debug("NTRIP RTK service started.")
        }

        /**
         * Fields go across by position: url, port, login, password, mountPoint.
         */
        private fun NtripSettings.toDji(): RTKCustomNetworkSetting =
                RTKCustomNetworkSetting(url, port, login, password, mountPoint)
    }
}
