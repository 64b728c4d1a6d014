package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalrevo.companion.Application
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.common.CompactParameter
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.companion.ui.viewmodels.AircraftSettingsViewModel
import com.dalrevo.facade.vehicle.listenAircraft
import com.dalrevo.facade.vehicle.subsystems.FlightController
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import timber.log.Timber

// RTH (return to home) section of the drone settings menu:
// it listens to the aircraft's flight controller and draws a title with a smart RTH switch.
@Composable
fun RTH(
    menuViewModel: MenuViewModel,
    aircraftSettingsViewModel: AircraftSettingsViewModel,
) {
    // Built once per composition with no keys, so the aircraft listener is not recreated on
    // recomposition. Collection starts from null, so the switch shows off until the first value
    // arrives.
    val isSmartRthEnabled by remember {
        // transformLatest cancels the previous aircraft's inner flow whenever a new aircraft or
        // null arrives, so an old aircraft's values stop reaching the switch.
        listenAircraft(Application.rcLink).transformLatest { aircraft ->
            // The aircraft iterates over its subsystems
            val fc = aircraft?.filterIsInstance<FlightController>()?.firstOrNull()
            // Only updates from the first flight controller are kept. A value that is not a
            // Boolean maps to null.
            val rthStateFlow =
                if (aircraft != null && fc != null) aircraft.flow
                    .filter { it.subsystem == fc }
                    .map { it.value as? Boolean }
                else flow<Boolean?> { emit(null) }
            emitAll(rthStateFlow)
        }
    }.collectAsState(null)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        GroupTitle(
            modifier = Modifier.fillMaxWidth(),
            text = stringResource(R.string.rth)
        )
        CompactParameter(
            modifier = Modifier.fillMaxWidth(),
            title = stringResource(R.string.smart_rth_enable_title)
        ) {
            Switch(
                checked = isSmartRthEnabled == true,
                onCheckedChange = { isSmartRthEnable: Boolean ->
                    aircraftSettingsViewModel.switchPositionSmartRthEnabled(
                        isSmartRthEnable
                    ).observe(lifecycleOwner) { error ->
                        error?.let {
                            Timber.e(error.localizedMessage)
                            // The switch follows the aircraft's reported value, so enabled here
                            // names a failed disable, and the reverse.
                            val actionText = if (isSmartRthEnabled == true) context.getString(R.string.disable_text)
                            else context.getString(R.string.enable_text)
                            val text = context.getString(
                                R.string.smart_rth_failed_enable_disable, actionText, error.message
                            )
                            menuViewModel.notify(text).observe(lifecycleOwner) { result ->
                                Timber.i(result.toString())
                            }
                        }
                    }
                }
            )
        }
    }
}
