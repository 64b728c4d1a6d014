/*
 * Exposes the perception manager's braking distance setter as a plain three-argument function that
 * takes a distance, a direction and an optional completion callback.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.perception.data.PerceptionDirection
import dji.v5.manager.interfaces.IPerceptionManager

private class ObstacleAvoidanceBrakingDistanceSetter(
    perception: IPerceptionManager
) : Function3<Double, PerceptionDirection, CommonCallbacks.CompletionCallback?, Unit>
        by perception::setObstacleAvoidanceBrakingDistance
