/*
 * Each invoke passes the avoidance type list and ranges straight to the DjiObstacleAvoidance
 * constructor, so every call returns a new instance.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.companion.facade.dji.modern.vehicle.subsystems.DjiObstacleAvoidance
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance

object DjiMatrice350RTKObstacleAvoidanceFactory : (List<ObstacleAvoidance.AvoidanceType>, ObstacleAvoidance.Ranges) -> DjiObstacleAvoidance by ::DjiObstacleAvoidance
