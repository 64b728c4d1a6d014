/*
 * Shows a right-aligned column of takeoff, land and return-to-home buttons over the main screen.
 * The root composable draws nothing unless the aircraft is connected, is not in an error state,
 * and has a flight controller that has reported a flight or control mode. Each button then shows
 * only while its own availability flow from AircraftControlButtonsViewModel is true, and picks its
 * icon set from the experimental-feature settings. A click does not send the command itself: it
 * hands a reference to the matching view-model method to ConfirmationDialogViewModel inside a
 * CommandConfirmation.
 */
package com.dalrevo.companion.ui.screen.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.state.AircraftData
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.companion.ui.viewmodels.AircraftViewModel
import com.dalrevo.facade.settings.ExperimentalFeature
import com.dalrevo.facade.vehicle.DeviceState
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import com.dalrevo.vsm.telemetry.known.ControlMode
import com.dalrevo.vsm.telemetry.known.FlightMode
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import org.koin.androidx.compose.koinViewModel

@Composable
fun AircraftControlButtons(
	modifier: Modifier = Modifier,
	buttonsViewModel: AircraftControlButtonsViewModel = koinViewModel(),
	aircraftViewModel: AircraftViewModel = koinViewModel(),
) {
	// Starts as false, so nothing is drawn until the connection flow first emits true.
	val aircraftConnected by buttonsViewModel.aircraftConnected.collectAsState(false)
	if (!aircraftConnected) return
	val aircraftData by aircraftViewModel.aircraftData.collectAsState(AircraftData(DeviceState.Unknown))
	// An aircraft in any DeviceState.Error hides every button, even while it is still connected.
	if (aircraftData.state is DeviceState.Error) return
	// flight mode and control mode
	val flightMode by remember {
		// The remember has no keys, so this flow is built once and kept across recompositions.
		// transformLatest cancels the previous aircraft's mode flow whenever listenAircraft emits
		// again. If there is no aircraft or no FlightController, a single null is emitted, which
		// clears any mode left over from the last aircraft.
		Application.rcLink.listenAircraft().transformLatest { aircraft ->
			val modeFlow = if (aircraft != null) {
				// Only the first FlightController subsystem is used, and only FlightMode values
				// coming from it are passed on.
				val flightController = aircraft.filterIsInstance<FlightController>().firstOrNull()
				if (flightController != null)
					aircraft.flow
						.filter { it.subsystem == flightController && it.value is FlightMode }
						.map { it.value as FlightMode }
				else
					flow<FlightMode?> { emit(null) }
			} else {
				flow<FlightMode?> { emit(null) }
			}
			emitAll(modeFlow)
		}
	}.collectAsState(null)
	// Works the same way as the flight-mode flow above, but keeps only ControlMode values.
	val controlMode by remember {
		Application.rcLink.listenAircraft().transformLatest { aircraft ->
			val modeFlow = if (aircraft != null) {
				val flightController = aircraft.filterIsInstance<FlightController>().firstOrNull()
				if (flightController != null)
					aircraft.flow
						.filter { it.subsystem == flightController && it.value is ControlMode }
						.map { it.value as ControlMode }
				else
					flow<ControlMode?> { emit(null) }
			} else {
				flow<ControlMode?> { emit(null) }
			}
			emitAll(modeFlow)
		}
	}.collectAsState(null)
	// One known mode is enough to show the column. For example, a null flight mode with a control
	// mode already reported still shows the buttons.
	if (flightMode == null && controlMode == null) return

	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.spacedBy(4.dp),
		horizontalAlignment = Alignment.End
	) {
		Takeoff()
		Land()
		ReturnToHome()
	}
}

/**
 * Shows a takeoff button that appears only while takeoffAvailable is true. The old takeoff
 * drawable is used only when a UseNewIcons feature is present and its enabled flag is false. If
 * the settings are still null or contain no such feature, the comparison is not false, so the new
 * icon is shown.
 */
@Composable
private fun Takeoff(
	modifier: Modifier = Modifier,
	buttonsViewModel: AircraftControlButtonsViewModel = koinViewModel(),
	settingsViewModel: AircraftSettingsViewModel = koinViewModel(),
	confirmationViewModel: ConfirmationDialogViewModel = viewModel()
) {
	val takeoffAvailable by buttonsViewModel.takeoffAvailable.collectAsState(false)
	// Both flows are collected before the early return, so the settings stay collected even while
	// the button is hidden.
	val experimentalFeatures by settingsViewModel.experimentalFeatures.collectAsState(null)
	if (!takeoffAvailable) return

	AircraftActionButton(
		modifier = modifier,
		icon = {
			Icon(
				imageVector = ImageVector.vectorResource(
					if (experimentalFeatures?.set?.filterIsInstance<ExperimentalFeature.UseNewIcons>()?.firstOrNull()?.enabled == false)
						R.drawable.takeoff
					else
						R.drawable.new_takeoff
				),
				contentDescription = stringResource(R.string.take_off),
				tint = Color.White
			)
		},
		onClick = remember(confirmationViewModel, buttonsViewModel) {
			{
				// The remember keyed on both view models keeps this lambda the same across
				// recompositions. The command is passed as a function reference, so tapping only
				// opens the confirmation.
				confirmationViewModel.showConfirmation(
					CommandConfirmation.Takeoff(buttonsViewModel::takeoff)
				)
			}
		}
	)
}

/**
 * Shows a land button that follows the same availability, icon-choice and confirmation rules as
 * Takeoff, using landAvailable and land.
 */
@Composable
private fun Land(
	modifier: Modifier = Modifier,
	buttonsViewModel: AircraftControlButtonsViewModel = koinViewModel(),
	settingsViewModel: AircraftSettingsViewModel = koinViewModel(),
	confirmationViewModel: ConfirmationDialogViewModel = viewModel()
) {
	val landAvailable by buttonsViewModel.landAvailable.collectAsState(false)
	val experimentalFeatures by settingsViewModel.experimentalFeatures.collectAsState(null)
	if (!landAvailable) return

	AircraftActionButton(
		modifier = modifier,
		icon = {
			Icon(
				imageVector = ImageVector.vectorResource(
					if (experimentalFeatures?.set?.filterIsInstance<ExperimentalFeature.UseNewIcons>()?.firstOrNull()?.enabled == false)
						R.drawable.land
					else
						R.drawable.new_land
				),
				contentDescription = stringResource(R.string.land),
				tint = Color.White
			)
		},
		onClick = remember(confirmationViewModel, buttonsViewModel) {
			{
				confirmationViewModel.showConfirmation(
					CommandConfirmation.Land(buttonsViewModel::land)
				)
			}
		}
	)
}

/**
 * Shows a return-to-home button that follows the same rules as the other buttons. In old-icon mode
 * it uses the Material Home icon instead of a drawable.
 */
@Composable
private fun ReturnToHome(
	modifier: Modifier = Modifier,
	buttonsViewModel: AircraftControlButtonsViewModel = koinViewModel(),
	settingsViewModel: AircraftSettingsViewModel = koinViewModel(),
	confirmationViewModel: ConfirmationDialogViewModel = viewModel()
) {
	val returnToHomeAvailable by buttonsViewModel.returnToHomeAvailable.collectAsState(false)
	val experimentalFeatures by settingsViewModel.experimentalFeatures.collectAsState(null)
	if (!returnToHomeAvailable) return

	AircraftActionButton(
		modifier = modifier,
		icon = {
			Icon(
				imageVector = if (experimentalFeatures?.set?.filterIsInstance<ExperimentalFeature.UseNewIcons>()?.firstOrNull()?.enabled == false)
					Icons.Default.Home
				else ImageVector.vectorResource(R.drawable.new_return_home),
				contentDescription = stringResource(R.string.return_to_home),
				tint = Color.White
			)
		},
		onClick = remember(confirmationViewModel, buttonsViewModel) {
			{
				confirmationViewModel.showConfirmation(
					CommandConfirmation.ReturnToHome(buttonsViewModel::returnToHome)
				)
			}
		}
	)
}

/**
 * Draws the shared button style: a translucent black container with the icon content drawn inside
 * it.
 */
@Composable
private fun AircraftActionButton(
	modifier: Modifier = Modifier,
	icon: @Composable () -> Unit = {},
	onClick: () -> Unit
) {
	IconButton(
		onClick = onClick,
		modifier = modifier.then(Modifier.size(48.dp)),
		colors = IconButtonDefaults.iconButtonColors(
			containerColor = Color.Black.copy(alpha = 0.6f)
		)
	) {
		icon()
	}
}
