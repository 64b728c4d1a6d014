package com.dalrevo.facade.vehicle.skyhub

import com.dalrevo.skyhub.messaging.AlgorithmStatus
import com.dalrevo.skyhub.messaging.MissionState
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubToVsmMessage
import com.dalrevo.skyhub.messaging.vsm_to_skyhub_messages.PauseMissionMsg
import com.dalrevo.skyhub.messaging.vsm_to_skyhub_messages.StartMissionMsg
import kotlinx.coroutines.flow.Flow

/**
 * Messages to and from a connected Skyhub payload.
 */
interface PayloadController {
    val incomingMessages: Flow<SkyhubToVsmMessage>

    suspend fun start(message: StartMissionMsg)

    suspend fun pause(message: PauseMissionMsg)

    /**
     * Removes the route from the payload.
     */
    suspend fun clear()

    /**
     * Hands a route file (.skyr) to the payload.
     */
    suspend fun upload(route: ByteArray)
}

/**
 * A Skyhub flight algorithm: its state and the state of its route, and the route commands.
 */
interface TargetAlgorithm {
    val algorithmState: Flow<AlgorithmStatus>
    val missionState: Flow<MissionState>

    suspend fun start()

    suspend fun pause()

    suspend fun resume()

    suspend fun clear()
}

object AlgorithmStatusCollector {
    /**
     * The states of the terrain-following and Grasshopper algorithms; [resolve] gives the state of
     * the one in charge (as CompositeTargetAlgorithm chooses it).
     */
    data class AlgorithmStatuses(val ttf: AlgorithmStatus, val grasshopper: AlgorithmStatus) {
        fun resolve(): AlgorithmStatus = when {
            ttf == AlgorithmStatus.Activate -> ttf
            grasshopper == AlgorithmStatus.Configured || grasshopper == AlgorithmStatus.Activate -> grasshopper
            else -> ttf
        }
    }
}
