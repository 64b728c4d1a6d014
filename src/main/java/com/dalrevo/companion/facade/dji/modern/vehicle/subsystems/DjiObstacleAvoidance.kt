/*
 * Exposes DJI obstacle sensing and its settings through the shared ObstacleAvoidance facade. A
 * single perception-information flow from a Koin-supplied IPerceptionManager feeds the enabled,
 * distance and avoidance-type flows. Each of those picks a flag, or one entry of the warning or
 * braking distance lists at a fixed index per direction. Setters map facade values to DJI enums
 * and PerceptionDirection values before calling the manager. Distance ranges and the maximum
 * distance are constant flows that never change after construction.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import com.dalrevo.facades.dji.msdk5.DjiToFutureAdapter
import com.dalrevo.facades.dji.msdk5.listenPerceptionInformation

import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType
import dji.v5.manager.aircraft.perception.data.PerceptionDirection
import dji.v5.manager.interfaces.IPerceptionManager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

import org.koin.java.KoinJavaComponent

class DjiObstacleAvoidance(
    availableAvoidanceTypes: List<ObstacleAvoidance.AvoidanceType>,
    distanceRanges: ObstacleAvoidance.Ranges
) : ObstacleAvoidance(
    availableAvoidanceTypes
) {
    private val perceptionManager: IPerceptionManager by KoinJavaComponent.inject(IPerceptionManager::class.java)

    private val perceptionInfo = perceptionManager.listenPerceptionInformation()

    /**
     * Emits the constructor's ranges once and completes; later changes on the aircraft are not
     * reflected here.
     */
    override val distanceRanges = flowOf(distanceRanges)

    override val isHorizontalObstacleAvoidanceEnabled = perceptionInfo
        .map { it.obstacleAvoidanceEnabled }

    /**
     * Direction indexes are fixed: 0 is horizontal, 2 upward, 5 downward, in both the warning and
     * braking lists. A list with fewer than six entries makes the downward flows throw
     * IndexOutOfBoundsException in the collector.
     */
    override val horizontalObstacleAvoidanceWarningDistance = perceptionInfo
        .map { it.obstacleDistList[0] }

    override val horizontalObstacleAvoidanceBrakingDistance = perceptionInfo
        .map { it.obstacleAvoidanceBreakingDistanceList[0] }

    override val isDownwardAvoidanceEnabled = perceptionInfo
        .map { it.onGroundAvoidanceEnabled }

    override val downwardObstacleAvoidanceBrakingDistance = perceptionInfo
        .map { it.obstacleAvoidanceBreakingDistanceList[5] }

    override val downwardObstacleAvoidanceWarningDistance = perceptionInfo
        .map { it.obstacleDistList[5] }

    override val isUpwardAvoidanceEnabled = perceptionInfo
        .map { it.upAvoidanceEnabled }

    override val upwardObstacleAvoidanceBrakingDistance = perceptionInfo
        .map { it.obstacleAvoidanceBreakingDistanceList[2] }

    override val upwardObstacleAvoidanceWarningDistance = perceptionInfo
        .map { it.obstacleDistList[2] }

    /**
     * Updates with a null type are dropped rather than given a default, so this flow stays silent
     * until a type is reported. Because the when is exhaustive, a new DJI constant stops
     * compilation until it is mapped.
     */
    override val avoidanceType = perceptionInfo
        .mapNotNull { it.obstacleAvoidanceType }
        .map { when (it) {
                ObstacleAvoidanceType.CLOSE -> AvoidanceType.Disabled
                ObstacleAvoidanceType.BRAKE -> AvoidanceType.Break
                ObstacleAvoidanceType.BYPASS -> AvoidanceType.Avoid
            }
        }

    // Setters bridge the callback-based DJI API to suspending calls.
    override suspend fun setAvoidanceType(type: AvoidanceType) {
        // Mirrors the read mapping above, so a value round-trips: setting Break sends BRAKE, which
        // reads back as Break.
        val obstacleAvoidanceType = when (type) {
            AvoidanceType.Disabled -> ObstacleAvoidanceType.CLOSE
            AvoidanceType.Break -> ObstacleAvoidanceType.BRAKE
            AvoidanceType.Avoid -> ObstacleAvoidanceType.BYPASS
        }

        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceType, obstacleAvoidanceType)
    }

    override suspend fun setHorizontalObstacleAvoidanceEnabled(enabled: Boolean) {
        // The three enabled setters share one DJI call and differ only in direction, while the
        // read side uses three separate flags.
        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceEnabled, enabled, PerceptionDirection.HORIZONTAL)
    }

    override suspend fun setDownwardObstacleAvoidanceEnabled(enabled: Boolean) {
        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceEnabled, enabled, PerceptionDirection.DOWNWARD)
    }

    override suspend fun setUpwardObstacleAvoidanceEnabled(enabled: Boolean) {
        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceEnabled, enabled, PerceptionDirection.UPWARD)
    }

    override suspend fun setHorizontalObstacleAvoidanceWarningDistance(distance: Double) {
        // The distance is passed through as given; it is not checked against distanceRanges here.
        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceWarningDistance, distance, PerceptionDirection.HORIZONTAL)
    }

    override suspend fun setHorizontalObstacleAvoidanceBrakingDistance(distance: Double) {
        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceBrakingDistance, distance, PerceptionDirection.HORIZONTAL)
    }

    override suspend fun setUpwardObstacleAvoidanceWarningDistance(distance: Double) {
        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceWarningDistance, distance, PerceptionDirection.UPWARD)
    }

    override suspend fun setUpwardObstacleAvoidanceBrakingDistance(distance: Double) {
        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceBrakingDistance, distance, PerceptionDirection.UPWARD)
    }

    override suspend fun setDownwardObstacleAvoidanceWarningDistance(distance: Double) {
        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceWarningDistance, distance, PerceptionDirection.DOWNWARD)
    }

    override suspend fun setDownwardObstacleAvoidanceBrakingDistance(distance: Double) {
        DjiToFutureAdapter.suspendCoroutine(perceptionManager::setObstacleAvoidanceBrakingDistance, distance, PerceptionDirection.DOWNWARD)
    }

    /**
     * Fixed at 60.0 whatever the ranges say; each read of the getter builds a fresh one-value
     * flow.
     */
    override val maxDistance: Flow<Double>
        get() = flowOf(60.0)
}
