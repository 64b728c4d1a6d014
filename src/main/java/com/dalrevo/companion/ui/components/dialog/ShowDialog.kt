package com.dalrevo.companion.ui.components.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.koin.compose.koinInject

/**
 * Asks [controller] to show a dialog once this composition is applied. Callers compose this a
 * single time per request: the dialog then stays open through [DialogHost] until it is hidden.
 */
@Composable
fun ShowDialog(
    controller: DialogController,
    type: DialogType,
    content: @Composable (Modifier) -> Unit
) {
    SideEffect {
        controller.showDialog(type, content)
    }
}

/**
 * Draws the open dialog, centred over the screen it is placed in. Nothing else in the screen is
 * blocked: a tap elsewhere still reaches the screen.
 */
@Composable
fun DialogHost(
    modifier: Modifier = Modifier,
    controller: DialogController = koinInject(),
) {
    val dialog by controller.dialog.collectAsState()
    val shown = dialog ?: return
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        shown.content(Modifier)
    }
}
