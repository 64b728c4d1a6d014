/*
 * Each invoke hands the avoidance type list and ranges to the DjiObstacleAvoidance constructor, so
 * every call builds a fresh instance.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle

import com.dalrevo.companion.facade.dji.modern.vehicle.subsystems.DjiObstacleAvoidance
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance

object DjiMatrice30ObstacleAvoidanceFactory : (List<ObstacleAvoidance.AvoidanceType>, ObstacleAvoidance.Ranges) -> DjiObstacleAvoidance by ::DjiObstacleAvoidance
