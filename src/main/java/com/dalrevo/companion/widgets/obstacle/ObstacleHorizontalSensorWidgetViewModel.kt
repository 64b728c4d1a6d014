package com.dalrevo.companion.widgets.obstacle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.RcLink
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.vsm.telemetry.known.DistanceCircle
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/**
 * The horizontal obstacle sensors of the current aircraft as areas around it: one per sector of
 * the detector's distance circle, typed by the obstacle avoidance's braking (alert) and warning
 * distances; and the most urgent type of them all.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ObstacleHorizontalSensorWidgetViewModel(rcLink: RcLink) : ViewModel() {

    enum class ObstacleAreaType { Safety, Warning, Alert }

    /**
     * A sector around the aircraft: [startAngle] and [sweepAngle] in degrees clockwise from the
     * nose, the nearest obstacle in it at [distance] metres.
     */
    data class ObstacleAreaData(
        val startAngle: Float,
        val sweepAngle: Float,
        val distance: Double,
        val obstacleAreaType: ObstacleAreaType
    )

    val isAircraftPresent: StateFlow<Boolean> = flow { rcLink.listenAircraft().collect(AircraftPresenceCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val areas: StateFlow<List<ObstacleAreaData>> = rcLink.listenAircraft()
        .flatMapLatest { it?.let(::areasOf) ?: flowOf(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val areaType: StateFlow<ObstacleAreaType> = flow { areas.collect(ObstacleAreaTypeCollector(this)) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ObstacleAreaType.Safety)

    private fun areasOf(aircraft: Aircraft): Flow<List<ObstacleAreaData>> {
        val detector = aircraft.horizontalObstacleDetector ?: return flowOf(emptyList())
        val avoidance = aircraft.obstacleAvoidance
        return combine(
            detector.distances,
            avoidance?.horizontalObstacleAvoidanceBrakingDistance?.onStart { emit(null) } ?: flowOf(null),
            avoidance?.horizontalObstacleAvoidanceWarningDistance?.onStart { emit(null) } ?: flowOf(null),
        ) { circle, braking, warning -> circle.areas(braking, warning) }
    }

    /** The sectors of the circle (distances in millimetres) typed by [braking] and [warning] distances in metres. */
    private fun DistanceCircle.areas(braking: Double?, warning: Double?): List<ObstacleAreaData> =
        distances.mapIndexed { index, millimetres ->
            val distance = millimetres.toDouble() / 1000
            val type = when {
                braking != null && distance <= braking -> ObstacleAreaType.Alert
                warning != null && distance <= warning -> ObstacleAreaType.Warning
                else -> ObstacleAreaType.Safety
            }
            ObstacleAreaData(index * sectorAngle - sectorAngle / 2, sectorAngle, distance, type)
        }
}
