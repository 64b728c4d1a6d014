/*
 * Maps the SDK reference-station source to RtkMode for DjiRtk's mode flow. Null and unsupported
 * sources become UNKNOWN.
 */
package com.dalrevo.companion.facade.dji.modern.rtk.adapters

import com.dalrevo.facade.rtk.RtkMode
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource

object DjiRtkReferenceStationSourceAdapter {

    fun fromDji(source: RTKReferenceStationSource?): RtkMode {
        return when (source) {
            null -> RtkMode.UNKNOWN
            RTKReferenceStationSource.UNKNOWN -> RtkMode.UNKNOWN
            RTKReferenceStationSource.NONE -> RtkMode.NONE
            // The base station is reported as D_RTK, a mode for which DjiRtk.setMode sends
            // nothing.
            RTKReferenceStationSource.BASE_STATION -> RtkMode.D_RTK
            RTKReferenceStationSource.NTRIP_NETWORK_SERVICE -> RtkMode.NTRIP
            // Both network services read as NTRIP, matching DjiRtk's state, which treats them
            // alike.
            RTKReferenceStationSource.CUSTOM_NETWORK_SERVICE -> RtkMode.NTRIP
            RTKReferenceStationSource.QX_NETWORK_SERVICE -> RtkMode.UNKNOWN
            RTKReferenceStationSource.DRONE_RTK -> RtkMode.UNKNOWN
            RTKReferenceStationSource.DPS -> RtkMode.UNKNOWN
            RTKReferenceStationSource.DOCK_BASE -> RtkMode.UNKNOWN
            RTKReferenceStationSource.RELAY -> RtkMode.UNKNOWN
            RTKReferenceStationSource.RSV_RTK_SERVICE3 -> RtkMode.UNKNOWN
        }
    }
}
