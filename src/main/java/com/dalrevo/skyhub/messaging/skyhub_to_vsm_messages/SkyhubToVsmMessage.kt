package com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages

import com.dalrevo.skyhub.messaging.AlgorithmStatus
import com.dalrevo.skyhub.messaging.MissionState

/**
 * A message from the Skyhub payload to this application.
 */
class SkyhubToVsmMessage(val body: SkyhubMessageBody)

sealed class SkyhubMessageBody {

    sealed class DataMessageBody : SkyhubMessageBody() {

        /**
         * Status of the Grasshopper algorithm.
         */
        class GrasshopperStatus(
            var status: AlgorithmStatus = AlgorithmStatus.Idle,
            var missionState: MissionState = MissionState.Idle
        ) : DataMessageBody()

        /**
         * Status of the terrain-following algorithm.
         */
        class TerrainFollowingStatus(
            var status: AlgorithmStatus = AlgorithmStatus.Idle,
            var missionState: MissionState = MissionState.Idle
        ) : DataMessageBody()

        /**
         * A reading of a sensor of the payload.
         */
        open class SensorData : DataMessageBody()
    }
}
