package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.theme.AlertCritical
import com.dalrevo.companion.ui.components.theme.AlertOk
import com.dalrevo.companion.ui.components.theme.AlertWarning
import com.dalrevo.companion.ui.screen.main.state.ConnectionStatus
import com.dalrevo.companion.ui.screen.main.state.IndicatorType
import com.dalrevo.companion.ui.viewmodels.ConnectionViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import ucs.vsm.sdk.UcsFacade

/**
 * Shows the Ugcs and Skyhub indicators stacked. Tapping anywhere on them asks for the server list
 * dialog.
 */
@Composable
private fun ConnectionStatus(
    model: ConnectionViewModel = koinViewModel(),
    isInParkingMode: Boolean = false
) {
    val state by model.uiState.collectAsState()
    val interactionSource = remember { MutableInteractionSource() }
    val showDialog = remember { mutableStateOf(false) }

    // The dialog is shown once per click; the flag is reset right after showing it
    if (showDialog.value) {
        ShowServerListDialog(model)
        showDialog.value = false
    }

    // The whole column is the tap target. Indication is null, so tapping shows no ripple.
    Column(
        modifier = Modifier
            .padding(horizontal = 5.dp)
            .fillMaxHeight()
            .clickable (
                interactionSource = interactionSource,
                indication = null
            ) {
                showDialog.value = true
            }
        ,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        StatusElement(
            type = IndicatorType.Ugcs,
            status = ConnectionStatus(state.ucsConnected, stringResource(R.string.ugcs)),
            isInParkingMode = isInParkingMode
        )
        StatusElement(
            type = IndicatorType.Skyhub,
            status = ConnectionStatus(state.skyHubConnected, stringResource(R.string.skyhub)),
            isInParkingMode = isInParkingMode
        )
    }
}

@Composable
private fun StatusElement(
    type: IndicatorType,
    status: ConnectionStatus,
    isInParkingMode: Boolean = false
) {
    val ucsFacade = koinInject<UcsFacade>()
    // Starts as null, so until the first event arrives a connected Ugcs shows ok. Only the latest
    // event counts, so any later event clears the registration warning.
    val event by ucsFacade.events.collectAsState(null)

    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Canvas(
           modifier = Modifier
                .size(10.dp)
        ) {
            // Ugcs is red when disconnected, warning when connected but the latest facade event is
            // a vehicle registration failure, and ok otherwise. Skyhub reflects only its
            // connection flag.
            val color = when (type) {
                IndicatorType.Ugcs -> {
                    when {
                        !status.isConnected -> Color.Red
                        event is UcsFacade.Event.VehicleRegistrationFailed ->
                            AlertWarning
                        else -> AlertOk
                    }
                }
                IndicatorType.Skyhub -> {
                    if (status.isConnected) AlertOk else AlertCritical
                }
            }
            drawCircle(
                color = color
            )
        }
        Spacer(modifier = Modifier.width(5.dp))
        // In parking mode the label is always white, whatever the theme's surface colour.
        Text(
            text = status.name,
            style = MaterialTheme.typography.bodySmall,
            color = if(isInParkingMode) Color.White else MaterialTheme.colorScheme.onSurface
        )
    }
}
