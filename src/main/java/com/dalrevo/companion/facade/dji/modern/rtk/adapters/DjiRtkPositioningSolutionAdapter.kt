/*
 * Converts the SDK's positioning solution one to one into the app's RtkPositioning and rejects
 * UNKNOWN.
 */
package com.dalrevo.companion.facade.dji.modern.rtk.adapters

import com.dalrevo.facade.rtk.RtkPositioning
import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object DjiRtkPositioningSolutionAdapter {

    val log: Logger = LoggerFactory.getLogger(DjiRtkPositioningSolutionAdapter::class.java)

    /**
     * The when has no else branch, so it must cover every constant of the SDK enum to compile.
     */
    fun toRtkPositioning(djiRtkPositioningSolution: RTKPositioningSolution): RtkPositioning {
        return when (djiRtkPositioningSolution) {
            RTKPositioningSolution.NONE -> RtkPositioning.NONE
            RTKPositioningSolution.SINGLE_POINT -> RtkPositioning.SINGLE_POINT
            RTKPositioningSolution.FLOAT -> RtkPositioning.FLOAT
            RTKPositioningSolution.GNSS_ABOVE -> RtkPositioning.GNSS_ABOVE
            RTKPositioningSolution.FIXED_POINT -> RtkPositioning.FIXED_POINT
            // An UNKNOWN solution is logged and thrown, so DjiRtk's location callback publishes
            // nothing for that update.
            RTKPositioningSolution.UNKNOWN -> {
                log.warn("Unknown RTK Positioning Solution: '{}'!", djiRtkPositioningSolution)
                throw IllegalArgumentException("Unknown RTK Positioning Solution: '$djiRtkPositioningSolution'!")
            }
        }
    }
}
