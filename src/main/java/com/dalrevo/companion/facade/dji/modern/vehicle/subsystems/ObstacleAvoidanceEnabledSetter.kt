/*
 * Exposes the perception manager's avoidance enable setter as a function of flag, direction and
 * optional callback, bound to the manager given at construction.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.perception.data.PerceptionDirection
import dji.v5.manager.interfaces.IPerceptionManager

private class ObstacleAvoidanceEnabledSetter(perception: IPerceptionManager) : Function3<Boolean, PerceptionDirection, CommonCallbacks.CompletionCallback?, Unit>
        by perception::setObstacleAvoidanceEnabled
