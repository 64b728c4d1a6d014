/*
 * Exposes the perception manager's warning distance setter as a function of distance, direction
 * and optional callback, bound to the manager given at construction.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.perception.data.PerceptionDirection
import dji.v5.manager.interfaces.IPerceptionManager

private class ObstacleAvoidanceWarningDistanceSetter(perception: IPerceptionManager) : Function3<Double, PerceptionDirection, CommonCallbacks.CompletionCallback?, Unit>
        by perception::setObstacleAvoidanceWarningDistance
