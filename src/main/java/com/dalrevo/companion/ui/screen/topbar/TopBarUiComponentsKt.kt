package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.R
import com.dalrevo.companion.ui.components.dialog.DialogController
import com.dalrevo.companion.ui.components.dialog.DialogType
import com.dalrevo.companion.ui.components.dialog.ShowDialog
import com.dalrevo.companion.ui.components.theme.rounded12
import com.dalrevo.companion.ui.viewmodels.BatteriesViewModel

// Battery info dialog: shows the current battery set in a semi-transparent scaffold.
@Composable
private fun ShowBatteryInfoDialog(dialogController: DialogController, batteriesViewModel: BatteriesViewModel) {
    ShowDialog(dialogController, DialogType.BatteryInfo) { dialogModifier ->
        val batterySet by batteriesViewModel.batteries.collectAsState()
        // The scroll state is remembered, so the list keeps its position when a new battery set
        // triggers recomposition.
        val state: ScrollState = rememberScrollState()

        // dialogModifier goes first, so its modifiers wrap the clip, the fixed 450dp width and the
        // 85% alpha. The alpha fades the bars and text as well, not just the background.
        Scaffold(
            modifier = dialogModifier.then(
                Modifier
                    .clip(rounded12)
                    .width(450.dp)
                    .fillMaxHeight()
                    .alpha(0.85f)
            ),
            topBar = {
                Text(stringResource(R.string.battery_set))
            },
            bottomBar = {
                TextButton(onClick = { dialogController.hideDialog() }) {
                    // This uses the platform cancel string. The button's only action is
                    // hideDialog.
                    Text(stringResource(android.R.string.cancel))
                }
            }) { paddingValues ->
            BatterySetModal(
                batterySet = batterySet,
                scrollState = state,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            )
        }
    }
}
