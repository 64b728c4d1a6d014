package com.dalrevo.companion.ui.viewmodels

import com.dalrevo.facade.vehicle.Aircraft
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Avoidance types offered by the aircraft's obstacle avoidance, or null without aircraft or subsystem.
internal val Flow<Aircraft?>.availableAvoidanceTypes: Flow<List<ObstacleAvoidance.AvoidanceType>?>
    get() = map { aircraft ->
        aircraft?.obstacleAvoidance?.availableAvoidanceTypes
    }
