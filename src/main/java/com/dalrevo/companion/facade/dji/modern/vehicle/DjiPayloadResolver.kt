/*
 * Forwards basic-info updates from all payload managers the payload center lists, keeping only
 * those from the port where a SkyHub was last seen. Each manager's stream is tagged with its
 * manager and index before merging, and one remembered port decides which events pass.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.facades.dji.msdk5.listenForPayloadBasicInfo

import dji.v5.manager.aircraft.payload.PayloadIndexType
import dji.v5.manager.aircraft.payload.data.PayloadBasicInfo
import dji.v5.manager.interfaces.IPayloadCenter
import dji.v5.manager.interfaces.IPayloadManager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

import org.koin.java.KoinJavaComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.event.Level

class DjiPayloadResolver {

    /**
     * Lazy Koin injection, so the flow body resolves it at collection time, not at construction.
     */
    val payloadCenter: IPayloadCenter by KoinJavaComponent.inject<IPayloadCenter>(IPayloadCenter::class.java)

    data class PayloadInfoEvent(
        val src: IPayloadManager,
        val payload: PayloadBasicInfo,
        val at: PayloadIndexType
    )

    val skyhubPayloadEvents: Flow<PayloadInfoEvent> = flow {
        val flows = payloadCenter.getPayloadManager().map { (index, payloadManager) ->
            payloadManager.listenForPayloadBasicInfo().map { PayloadInfoEvent(payloadManager, it, index) }
        }

        // Kept per collection, so each collector rediscovers the port from scratch.
        var currentSkyhubPort: PayloadIndexType? = null
        // Events from the remembered port pass even if their name stops matching; otherwise a name
        // starting with "skyhub" in any case moves the port.
        merge(*flows.toTypedArray()).collect { event ->
            if (currentSkyhubPort == event.at) {
                // Propagate event for this already discovered SkyHub port
                emit(event)
            } else if (event.payload.payloadProductName?.startsWith("SkyHub", true) == true) {
                if (currentSkyhubPort != null)
                    log.info("SkyHub moved from $currentSkyhubPort to ${event.at}")
                else
                    log.info("SkyHub found at ${event.at}")

                currentSkyhubPort = event.at
                emit(event)
            } else {
                log.atLevel(Level.DEBUG).log {
                    "Payload '${event.payload.payloadProductName ?: ""}' at ${event.at} ignored, not SkyHub"
                }
            }
        }
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(DjiPayloadResolver::class.java)
    }
}
