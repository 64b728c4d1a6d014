/*
 * Sets the obstacle avoidance type and distances through the aircraft's subsystem and reads them
 * back from its flows. It also checks that an obstacle inside the braking distance raises
 * ObstacleDetected on the aircraft's events. The setters return before their values appear in the
 * flows, so each value is awaited.
 */
package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance.AvoidanceType
import dji.v5.manager.aircraft.perception.PerceptionManager
import dji.v5.manager.aircraft.perception.data.ObstacleData
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DjiObstacleAvoidanceTest {

    @get:Rule
    val standIn = StandInApp()

    @Test
    fun theAvoidanceTypeAndEachDirectionsDistancesAreSetAndReadBack() {
        // obstacleAvoidance is nullable; the aircraft here has one.
        val avoidance = standIn.aircraft().obstacleAvoidance!!
        runBlocking {
            avoidance.setAvoidanceType(AvoidanceType.Disabled)
            avoidance.setUpwardObstacleAvoidanceWarningDistance(7.5)
            avoidance.setDownwardObstacleAvoidanceWarningDistance(4.5)
            avoidance.setDownwardObstacleAvoidanceBrakingDistance(1.5)
        }
        standIn.await(avoidance.avoidanceType) { it == AvoidanceType.Disabled }
        standIn.await(avoidance.upwardObstacleAvoidanceWarningDistance) { it == 7.5 }
        standIn.await(avoidance.downwardObstacleAvoidanceWarningDistance) { it == 4.5 }
        standIn.await(avoidance.downwardObstacleAvoidanceBrakingDistance) { it == 1.5 }

        // Switching from Disabled to Break shows that the type can be turned on again after being
        // disabled.
        runBlocking { avoidance.setAvoidanceType(AvoidanceType.Break) }
        standIn.await(avoidance.avoidanceType) { it == AvoidanceType.Break }
    }

    @Test
    fun anObstacleWithinTheBrakingDistanceIsToldAtOnce() {
        val aircraft = standIn.aircraft()
        runBlocking {
            // UNDISPATCHED runs the collector right away up to its first suspension, so it listens
            // before the report below; if it were started later, the event could be missed.
            val detected = async(start = CoroutineStart.UNDISPATCHED) { aircraft.events.first { it == Aircraft.Event.ObstacleDetected } }
            // The stand-in aircraft brakes at 5 m.
            PerceptionManager.getInstance().reportObstacleData(ObstacleData(listOf(20_000, 4_000, 20_000, 40_000), 0, 0))
            // Fails after 2 s if no ObstacleDetected arrives.
            withTimeout(2.seconds) { detected.await() }
        }
    }
}
