package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance.AvoidanceType
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DjiObstacleAvoidanceTest {

    @Test
    fun theAvoidanceTypeAndEachDirectionsDistancesAreSetAndReadBack() {
        val avoidance = StandInApp.aircraft().obstacleAvoidance!!
        runBlocking {
            avoidance.setAvoidanceType(AvoidanceType.Disabled)
            avoidance.setUpwardObstacleAvoidanceWarningDistance(7.5)
            avoidance.setDownwardObstacleAvoidanceWarningDistance(4.5)
            avoidance.setDownwardObstacleAvoidanceBrakingDistance(1.5)
        }
        StandInApp.await(avoidance.avoidanceType) { it == AvoidanceType.Disabled }
        StandInApp.await(avoidance.upwardObstacleAvoidanceWarningDistance) { it == 7.5 }
        StandInApp.await(avoidance.downwardObstacleAvoidanceWarningDistance) { it == 4.5 }
        StandInApp.await(avoidance.downwardObstacleAvoidanceBrakingDistance) { it == 1.5 }

        runBlocking { avoidance.setAvoidanceType(AvoidanceType.Break) }
        StandInApp.await(avoidance.avoidanceType) { it == AvoidanceType.Break }
    }
}
