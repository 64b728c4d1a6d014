/*
 * Sends Grasshopper mission commands through whichever PayloadController the controller flow
 * currently provides, and reports that mission's status. Messages from the most recent non-null
 * controller are narrowed to GrasshopperStatus bodies. Those bodies are then split into
 * algorithm-state and mission-state flows, shared in a private coroutine scope. Each command takes
 * the flow's first value, fails if it is null, and logs then rethrows any error from the
 * controller call. close cancels the scope, which stops both shared flows.
 */
package com.dalrevo.facade.vehicle.skyhub

import com.sph.kotlin.logErrors
import com.dalrevo.skyhub.messaging.AlgorithmStatus
import com.dalrevo.skyhub.messaging.MissionState
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubMessageBody
import com.dalrevo.skyhub.messaging.skyhub_to_vsm_messages.SkyhubToVsmMessage
import com.dalrevo.skyhub.messaging.vsm_to_skyhub_messages.PauseMissionMsg
import com.dalrevo.skyhub.messaging.vsm_to_skyhub_messages.StartMissionMsg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GrasshopperAlgorithm(private val controller: Flow<PayloadController?>) :
    TargetAlgorithm,
    AutoCloseable {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(GrasshopperAlgorithm::class.java)
    }

    class GrasshopperStatusHandler(incomingMessages : Flow<SkyhubToVsmMessage>) {
        /**
         * Bodies of any other type are dropped, so this flow emits only Grasshopper status
         * updates.
         */
        val status: Flow<SkyhubMessageBody.DataMessageBody.GrasshopperStatus> = incomingMessages
            .map { it.body }
            .filterIsInstance<SkyhubMessageBody.DataMessageBody.GrasshopperStatus>()
    }

    /**
     * flatMapLatest drops the previous controller's messages when a new controller arrives; null
     * emissions are filtered out, so status keeps following the last connected controller.
     */
    private val grasshopperStatusHandler = GrasshopperStatusHandler(
        controller.filterNotNull()
            .flatMapLatest { it.incomingMessages }
    )

    /**
     * SupervisorJob keeps a failure in one sharing coroutine from cancelling the other.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + logErrors())

    /**
     * Lazily starts collecting at the first subscriber and keeps running until the scope is
     * cancelled; replay = 1 hands late subscribers the latest value, and distinctUntilChanged
     * suppresses repeats of an unchanged status.
     */
    override val algorithmState: SharedFlow<AlgorithmStatus> =
        grasshopperStatusHandler.status.map { it.status }.distinctUntilChanged()
            .shareIn(coroutineScope, SharingStarted.Lazily, replay = 1)

    override val missionState: SharedFlow<MissionState> =
        grasshopperStatusHandler.status.map { it.missionState }.distinctUntilChanged()
            .shareIn(coroutineScope, SharingStarted.Lazily, replay = 1)

    override suspend fun start() {
        // first() suspends until the controller flow emits, then uses that single value.
        val controller = controller.first()
            ?: error("Skyhub is not connected.")

        try {
            controller.start(StartMissionMsg.Grasshopper)
        } catch (e: Throwable) {
            log.error("Failed to start the uploaded skyhub TTF mission.", e)
            throw e
        }
    }

    override suspend fun pause() {
        val controller = controller.first()
            ?: error("Skyhub is not connected.")

        try {
            controller.pause(PauseMissionMsg.Grasshopper)
        } catch (e: Throwable) {
            log.error("Failed to pause the executed skyhub TTF mission.", e)
            throw e
        }
    }

    override suspend fun resume() {
        val controller = controller.first()
            ?: error("Skyhub is not connected.")

        try {
            // Resume sends the same StartMissionMsg.Grasshopper as start.
            controller.start(StartMissionMsg.Grasshopper)
        } catch (e: Throwable) {
            log.error("Failed to resume the executed skyhub TTF mission.", e)
            throw e
        }
    }

    override suspend fun clear() {
        val controller = controller.first()
            ?: error("Skyhub is not connected.")

        try {
            controller.clear()
        } catch (e: Throwable) {
            log.error("Failed to stop the executed skyhub mission.", e)
            throw e
        }
    }

    override fun close() {
        coroutineScope.cancel()
    }
}
