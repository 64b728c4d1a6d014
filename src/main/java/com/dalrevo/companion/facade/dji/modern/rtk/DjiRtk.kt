package com.dalrevo.companion.facade.dji.modern.rtk

import com.dalrevo.facade.rtk.RtkMode
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource

/**
 * Only NONE and NTRIP_NETWORK_SERVICE are recognized. Every other source, custom network included,
 * gives UNKNOWN.
 */
private fun RTKReferenceStationSource.toMode(): RtkMode = when (this) {
    RTKReferenceStationSource.NONE -> RtkMode.NONE
    RTKReferenceStationSource.NTRIP_NETWORK_SERVICE -> RtkMode.NTRIP
    else -> RtkMode.UNKNOWN
}
