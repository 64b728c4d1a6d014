/*
 * Provides a stateless function object that builds a DjiObstacleAvoidance from a list of avoidance
 * types and a Ranges value.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.companion.facade.dji.modern.vehicle.subsystems.DjiObstacleAvoidance
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance.AvoidanceType
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance.Ranges

internal object DjiMavic3EnterpriseAvoidanceFactory :
    (List<AvoidanceType>, Ranges) -> DjiObstacleAvoidance {
    /**
     * Each call constructs a new instance, passing both arguments straight through in the same
     * order.
     */
    override fun invoke(
        avoidanceTypes: List<AvoidanceType>,
        ranges: Ranges,
    ): DjiObstacleAvoidance = DjiObstacleAvoidance(avoidanceTypes, ranges)
}
