/*
 * Turns a changing, nullable stream of payload controllers into a target algorithm for a
 * terrain-following mission. The nested handler narrows the messages from the latest non-null
 * controller to terrain-following status bodies. These are split into algorithm-status and
 * mission-state streams, each deduplicated and shared in a private coroutine scope. Start, pause,
 * resume and clear each read the current controller, fail if it is null, send the matching
 * command, and log and rethrow any failure. Calling close cancels the scope, which ends both
 * shared streams.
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

class TerrainFollowingAlgorithm(private val controller: Flow<PayloadController?>) : TargetAlgorithm, AutoCloseable {

  companion object {
    private val log: Logger = LoggerFactory.getLogger(TerrainFollowingAlgorithm::class.java)
  }

  /**
   * SupervisorJob keeps a failure in one sharing coroutine from cancelling the other.
   */
  private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + logErrors())

  // Follows the messages of the most recently connected controller.
  private val terrainFollowingStatusHandler = TerrainFollowingStatusHandler(
    controller.filterNotNull().flatMapLatest { it.incomingMessages })

  /**
   * Lazily starts collecting on the first subscriber and keeps collecting until close. Replay of 1
   * hands late subscribers the last status. Repeated equal statuses from consecutive messages are
   * emitted only once.
   */
  override val algorithmState: SharedFlow<AlgorithmStatus> = terrainFollowingStatusHandler
    .status
    .map { it.status }
    .distinctUntilChanged()
    .shareIn(coroutineScope, SharingStarted.Lazily, replay = 1)

  override val missionState: SharedFlow<MissionState> = terrainFollowingStatusHandler
    .status
    .map { it.missionState }
    .distinctUntilChanged()
    .shareIn(coroutineScope, SharingStarted.Lazily, replay = 1)

  override suspend fun start() {
    // first() reads the controller's current value. If it is null, this throws
    // IllegalStateException before any message is sent.
    checkNotNull(controller.first()) { "Skyhub is not connected." }.runCatching {
      start(StartMissionMsg.Ttf())
    }.onFailure { e -> log.error("Failed to start the uploaded skyhub TTF mission.", e) }.getOrThrow()
  }

  override suspend fun pause() {
    checkNotNull(controller.first()) { "Skyhub is not connected." }.runCatching {
      pause(PauseMissionMsg.Ttf())
    }.onFailure { e -> log.error("Failed to pause the executed skyhub TTF mission.", e) }.getOrThrow()
  }

  /**
   * Resume sends the same start message as start, because no separate resume message is used.
   */
  override suspend fun resume() {
    checkNotNull(controller.first()) { "Skyhub is not connected." }.runCatching {
      start(StartMissionMsg.Ttf())
    }.onFailure { e -> log.error("Failed to resume the paused skyhub TTF mission.", e) }.getOrThrow()
  }

  override suspend fun clear() {
    checkNotNull(controller.first()) { "Skyhub is not connected." }.runCatching {
      clear()
    }.onFailure { e -> log.error("Failed to stop the executed skyhub mission.", e) }.getOrThrow()
  }

  override fun close() {
    coroutineScope.cancel()
  }

  class TerrainFollowingStatusHandler(incomingMessages: Flow<SkyhubToVsmMessage>) {

    private val messageBodies = incomingMessages.map { it.body }

    /**
     * filterIsInstance keeps only terrain-following status bodies and drops every other message
     * body.
     */
    val status: Flow<SkyhubMessageBody.DataMessageBody.TerrainFollowingStatus> = messageBodies.filterIsInstance()
  }
}
