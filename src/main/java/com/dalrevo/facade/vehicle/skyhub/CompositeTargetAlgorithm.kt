/*
 * Presents two target algorithms as one, routing state and commands to whichever one the latest
 * pair of statuses selects. State flows switch source as the selection changes, each command
 * delegates to the current selection, and closing closes both algorithms where they are closeable.
 */
package com.dalrevo.facade.vehicle.skyhub

import com.dalrevo.skyhub.messaging.AlgorithmStatus
import com.dalrevo.skyhub.messaging.MissionState

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest

import org.slf4j.LoggerFactory

@OptIn(ExperimentalCoroutinesApi::class)
class CompositeTargetAlgorithm(
    private val ttfAlgorithm: TargetAlgorithm,
    private val grasshopperAlgorithm: TargetAlgorithm
) : TargetAlgorithm, AutoCloseable {
    override val algorithmState: Flow<AlgorithmStatus>
    override val missionState: Flow<MissionState>

    // An active TTF algorithm takes priority; otherwise grasshopper is used once configured or active.
    val targetAlgorithm: Flow<TargetAlgorithm> = combine(
        ttfAlgorithm.algorithmState,
        grasshopperAlgorithm.algorithmState
    ) { ttf, grasshopper ->
        when {
            ttf == AlgorithmStatus.Activate -> ttfAlgorithm
            // With ttf and grasshopper both Configured, grasshopper is chosen; ttf is the fallback
            // only when grasshopper is in neither of these states.
            grasshopper == AlgorithmStatus.Configured || grasshopper == AlgorithmStatus.Activate -> grasshopperAlgorithm
            else -> ttfAlgorithm
        }
    }

    init {
        // flatMapLatest drops the previous algorithm's subscription on each new selection, so only
        // the selected algorithm's states are emitted.
        algorithmState = targetAlgorithm.flatMapLatest { it.algorithmState }
        missionState = targetAlgorithm.flatMapLatest { it.missionState }
    }

    /**
     * first() suspends until both status flows have emitted at least once, because combine
     * produces nothing before then.
     */
    override suspend fun start() {
        targetAlgorithm.first().start()
    }

    override suspend fun pause() {
        targetAlgorithm.first().pause()
    }

    override suspend fun resume() {
        targetAlgorithm.first().resume()
    }

    override suspend fun clear() {
        targetAlgorithm.first().clear()
    }

    override fun close() {
        if (ttfAlgorithm is AutoCloseable) {
            ttfAlgorithm.close()
        }
        if (grasshopperAlgorithm is AutoCloseable) {
            grasshopperAlgorithm.close()
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(CompositeTargetAlgorithm::class.java)
    }
}
