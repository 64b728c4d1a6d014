/*
 * Converts each emitted list of the subsystem's avoidance types into the view model's avoidance
 * types, keeping order and length.
 */
package com.dalrevo.companion.ui.viewmodels

import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal val Flow<List<ObstacleAvoidance.AvoidanceType>?>.supportedAvoidanceTypes: Flow<List<AircraftSettingsViewModel.AvoidanceType>?>
    get() = map { list ->
        list?.map {
            // Each source type maps to the view model type of the same name.
            when (it) {
                ObstacleAvoidance.AvoidanceType.Disabled -> AircraftSettingsViewModel.AvoidanceType.Disabled
                ObstacleAvoidance.AvoidanceType.Break -> AircraftSettingsViewModel.AvoidanceType.Break
                ObstacleAvoidance.AvoidanceType.Avoid -> AircraftSettingsViewModel.AvoidanceType.Avoid
            }
        }
    }
