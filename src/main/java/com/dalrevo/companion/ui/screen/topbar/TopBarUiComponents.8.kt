package com.dalrevo.companion.ui.screen.topbar

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.dialog.DialogController
import com.dalrevo.companion.ui.screen.main.MainActivity
import com.dalrevo.facade.rtk.RtkState
import org.koin.compose.currentKoinScope

// Picks the base station icon when positioning is enabled, otherwise the satellite icon by satellite count.
@DrawableRes
private fun getStatusDrawable(
    isPositioningEnabled: Boolean,
    rtkConnectionState: RtkState,
    satellitesCount: Int?,
    isLightTheme: Boolean
) = when {
    // When positioning is enabled, only the RTK state decides the icon and the satellite count is
    // ignored.
    isPositioningEnabled -> {
        when (rtkConnectionState) {
            is RtkState.Connected -> {
                if (rtkConnectionState.isFixed)
                    // A light theme takes the "_dark" drawable variants.
                    if (isLightTheme) R.drawable.base_station_fixed_dark else R.drawable.base_station_fixed
                else
                    if (isLightTheme) R.drawable.base_station_connected_dark else R.drawable.base_station_connected
            }

            // Disabled and any Other state share the disconnected icon, so only Connected
            // distinguishes fixed from unfixed.
            RtkState.Disabled,
            is RtkState.Other -> {
                if (isLightTheme) R.drawable.base_station_disconnected_dark else R.drawable.base_station_disconnected
            }
        }

    }

    else -> {
        when {
            // A null count shows the plain icon. At least 10 satellites is ok, 8–9 is a warning
            // and 0–7 is critical, so 9 shows the warning icon and 7 the critical one. A negative
            // count matches no range and falls back to the plain icon.
            satellitesCount == null -> if (isLightTheme) R.drawable.satellite_dark else R.drawable.satellite
            satellitesCount in 10..Int.MAX_VALUE -> if (isLightTheme) R.drawable.satellite_ok_dark else R.drawable.satellite_ok
            satellitesCount in 8..9 -> if (isLightTheme) R.drawable.satellite_warning_dark else R.drawable.satellite_warning
            satellitesCount in 0..7 -> if (isLightTheme) R.drawable.satellite_critical_dark else R.drawable.satellite_critical
            else -> if (isLightTheme) R.drawable.satellite_dark else R.drawable.satellite
        }
    }
}

@Composable
private fun MenuButton(
    modifier: Modifier = Modifier,
    openedPanel: MutableState<MainActivity.OpenedPanel>,
    isMapControllerPane: Boolean = false
) {
    val interactionSource = remember { MutableInteractionSource() }
    val scope = currentKoinScope()
    // The DialogController is fetched again only when the Koin scope changes, not on every
    // recomposition.
    val dialogController = remember(scope) { scope.get<DialogController>() }
    // This only tracks whether the dropdown is expanded. It is separate from openedPanel, which
    // records the chosen panel.
    var isOpened by remember { mutableStateOf(false) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Icon(
            painter = if (openedPanel.value == MainActivity.OpenedPanel.Menu) {
                painterResource(R.drawable.close_settings)
            } else {
                painterResource(R.drawable.ic_menu)
            },
            contentDescription = stringResource(R.string.menu),
            modifier = modifier
                .padding(
                    horizontal = 0.dp,
                    vertical = 5.dp
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        isOpened = !isOpened
                        dialogController.close()
                    }
                ),
            tint = if (isMapControllerPane) Color.White else MaterialTheme.colorScheme.onSurface,
        )

        // Each item sets the opened panel and then collapses the dropdown.
        DropdownMenu(
            expanded = isOpened,
            onDismissRequest = { isOpened = false },
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        ) {
            // Mission route library panel
            DropdownMenuItem(
                text = {
                    MenuItem(
                        iconRes = R.drawable.ic_mission_route_library,
                        nameRes = R.string.library
                    )
                },
                onClick = {
                    openedPanel.value = MainActivity.OpenedPanel.MissionRouteLibrary
                    isOpened = false
                }
            )

            // Menu Panel
            DropdownMenuItem(
                text = {
                    MenuItem(
                        iconRes = R.drawable.ic_menu,
                        nameRes = R.string.menu
                    )
                },
                onClick = {
                    openedPanel.value = MainActivity.OpenedPanel.Menu
                    isOpened = false
                }
            )
        }
    }
}
