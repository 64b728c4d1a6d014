package com.dalrevo.companion.facade.dji.modern

import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance.AvoidanceType
import kotlinx.coroutines.runBlocking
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

        runBlocking { avoidance.setAvoidanceType(AvoidanceType.Break) }
        standIn.await(avoidance.avoidanceType) { it == AvoidanceType.Break }
    }
}
