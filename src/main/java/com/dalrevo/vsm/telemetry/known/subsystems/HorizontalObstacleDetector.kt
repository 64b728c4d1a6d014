/*
 * Publishes a flow of distance circles as one string field that joins each circle's distances with
 * commas.
 */
package com.dalrevo.vsm.telemetry.known.subsystems

import com.dalrevo.vsm.telemetry.Subsystem
import com.dalrevo.vsm.telemetry.SubsystemType
import com.dalrevo.vsm.telemetry.known.DistanceCircle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Horizontal obstacle sensors: the distances around the vehicle.
 */
abstract class HorizontalObstacleDetector : Subsystem(SubsystemType.HorizontalObstacleDetector) {

    abstract val distances: Flow<DistanceCircle>

    init {
        // Each element is converted with its own toString and joined by commas with no spaces.
        stringField("distances") { distances.map { circle -> circle.distances.joinToString(",") } }
    }
}
