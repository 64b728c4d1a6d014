/*
 * Turns the camera type reported for the aircraft into this link's current payload. Each
 * CameraType is mapped to a DjiPayload built from fixed numbers, or to null when the type has no
 * entry or is absent. The mapping runs in a private coroutine scope and is shared as a StateFlow
 * that starts eagerly. Collectors read the latest value without starting the upstream themselves.
 * Closing the link cancels that scope, after which payload stops updating and keeps its last
 * value.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.sph.kotlin.logErrors
import com.dalrevo.facade.vehicle.PayloadLink
import com.dalrevo.facade.vehicle.route.Payload
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.value.camera.CameraType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class DjiPayloadLink : PayloadLink, AutoCloseable {

    /**
     * A SupervisorJob means a failing child coroutine does not cancel the rest of the scope; the
     * stateIn collector below is the only coroutine this class starts in it.
     */
    private val coroutineScope =
        CoroutineScope(Dispatchers.Default + SupervisorJob() + logErrors())

    /**
     * Reads null until the first camera type has been mapped, and again whenever a mapped type
     * falls into the null branch.
     */
    override val payload: StateFlow<Payload?> =
        CameraKey.KeyCameraType.flow()
            .map {
                // The when is used as an expression over an enum plus null, so it must be
                // exhaustive: a new CameraType constant stops compilation here until it is given a
                // branch.
                when (it) {
                    CameraType.ZENMUSE_H20 -> DjiPayload(42)
                    CameraType.ZENMUSE_H20T -> DjiPayload(43)
                    CameraType.ZENMUSE_H20N -> DjiPayload(61)
                    CameraType.ZENMUSE_L1 -> DjiPayload(90742)
                    // Several types share one payload: M3E and MAVIC_3 here, M3T and M3TA both
                    // give 67, M4E and M4D both give 88, and M4T and M4TD both give 89 with 2.
                    CameraType.M3E, CameraType.MAVIC_3 -> DjiPayload(66)
                    CameraType.M3T -> DjiPayload(67)
                    CameraType.M3M -> DjiPayload(68)
                    CameraType.ZENMUSE_H30 -> DjiPayload(82)
                    CameraType.ZENMUSE_H30T -> DjiPayload(83)
                    // Only this branch and the M4T pair pass a second constructor argument; every
                    // other branch passes one.
                    CameraType.ZENMUSE_P1 -> DjiPayload(50, 0)
                    CameraType.M30 -> DjiPayload(52)
                    CameraType.M30T -> DjiPayload(53)
                    CameraType.ZENMUSE_L2 -> DjiPayload(84)
                    CameraType.ZENMUSE_L3 -> DjiPayload(117)
                    CameraType.PAYLOAD -> DjiPayload(65534)
                    CameraType.M4E -> DjiPayload(88)
                    CameraType.M4D -> DjiPayload(88)
                    CameraType.M4T, CameraType.M4TD -> DjiPayload(89, 2)
                    CameraType.M3TA -> DjiPayload(67)
                    // Null, the listed older models and NOT_SUPPORTED all yield a null payload, so
                    // consumers cannot tell an unsupported camera from no reported camera.
                    null,
                    CameraType.ZENMUSE_XT,
                    CameraType.ZENMUSE_X4S,
                    CameraType.ZENMUSE_X5S,
                    CameraType.ZENMUSE_X7,
                    CameraType.MAVIC,
                    CameraType.SPARK,
                    CameraType.ZENMUSE_X30,
                    CameraType.P4A,
                    CameraType.MAVIC_AIR,
                    CameraType.OSMO_MINI,
                    CameraType.MAVIC_2_ZOOM,
                    CameraType.ZENMUSE_XT2,
                    CameraType.P4P_V2_CAMERA,
                    CameraType.MAVIC_2_PRO,
                    CameraType.P4M,
                    CameraType.MAVIC_2_ENTERPRISE,
                    CameraType.M200_V2_CAMERA,
                    CameraType.MAVIC_2_ENTERPRISE_DUAL,
                    CameraType.ZENMUSE_XTS,
                    CameraType.MAVIC_MINI,
                    CameraType.MAVIC_AIR_2,
                    CameraType.OSMO_POCKET_2,
                    CameraType.MAVIC_MINI_2,
                    CameraType.MAVIC_AIR_2S,
                    CameraType.MAVIC_MINI_SE,
                    CameraType.DJI_MINI_3_PRO,
                    CameraType.OSMO_ACTION_2,
                    CameraType.HG212,
                    CameraType.DJI_MINI_3,
                    CameraType.DJI_MINI_4_PRO,
                    CameraType.NOT_SUPPORTED -> null
                }
            }
            .stateIn(coroutineScope, SharingStarted.Eagerly, null)

    /**
     * Calling close again is harmless, because cancelling an already cancelled scope does nothing.
     */
    override fun close() {
        coroutineScope.cancel()
    }
}
