package com.dalrevo.companion.ui.screen.menu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.vehicle.subsystems.ObstacleAvoidance

// Small readers that unwrap Compose state values for the drone settings controls
// (RTH, battery, obstacle avoidance and distance settings), and one writer that stores
// the chosen avoidance orientation.

private fun readDroneSettingsFlag(state: State<Boolean>): Boolean = state.value

/**
 * Null passes through unchanged rather than being mapped to false, so callers can tell an unset
 * value from a disabled one.
 */
private fun readDroneRthFlag(state: State<Boolean?>): Boolean? = state.value

private fun readBatteryValue(state: State<Float?>): Float? = state.value

private fun readBatteryThreshold(state: State<Float?>): Float? = state.value

private fun readAvoidanceTypes(
    state: State<List<AircraftSettingsViewModel.AvoidanceType>>
): List<AircraftSettingsViewModel.AvoidanceType> = state.value

private fun readAvoidanceType(
    state: State<AircraftSettingsViewModel.AvoidanceType>
): AircraftSettingsViewModel.AvoidanceType = state.value

private fun readObstacleAvoidanceFlag(state: State<Boolean>): Boolean = state.value

private fun readHorizontalFlag(state: State<Boolean>): Boolean = state.value

private fun readHorizontalEnabled(state: State<Boolean?>): Boolean? = state.value

private fun readHorizontalDistance(state: State<Double?>): Double? = state.value

private fun readHorizontalLimit(state: State<Double?>): Double? = state.value

private fun readUpwardFlag(state: State<Boolean>): Boolean = state.value

private fun readUpwardEnabled(state: State<Boolean?>): Boolean? = state.value

private fun readUpwardDistance(state: State<Double?>): Double? = state.value

private fun readUpwardLimit(state: State<Double?>): Double? = state.value

private fun readDownwardFlag(state: State<Boolean>): Boolean = state.value

private fun readDownwardEnabled(state: State<Boolean?>): Boolean? = state.value

private fun readDownwardDistance(state: State<Double?>): Double? = state.value

private fun readDownwardLimit(state: State<Double?>): Double? = state.value

/**
 * Reading value while composing subscribes the calling composable to this state. Call these
 * readers where the recomposition is wanted, not once up front with the result kept.
 */
private fun readDialogOrientation(
    state: MutableState<AircraftSettingsViewModel.AvoidanceOrientation>
): AircraftSettingsViewModel.AvoidanceOrientation = state.value

private fun writeDialogOrientation(
    state: MutableState<AircraftSettingsViewModel.AvoidanceOrientation>,
    orientation: AircraftSettingsViewModel.AvoidanceOrientation
) {
    // Assigning through MutableState notifies snapshot observers, so every composable that read
    // this orientation recomposes with the new value.
    state.value = orientation
}

private fun readDialogDistance(state: State<Double?>): Double? = state.value

private fun readDialogLimit(state: State<Double?>): Double? = state.value

/**
 * Null ranges are returned as they are; callers must handle that case themselves.
 */
private fun readDistanceRanges(state: State<ObstacleAvoidance.DistanceRanges?>): ObstacleAvoidance.DistanceRanges? = state.value
