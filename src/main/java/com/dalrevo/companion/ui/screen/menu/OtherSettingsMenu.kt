/*
 * Builds a scrollable settings screen inside a Scaffold whose snackbar host shows messages from
 * the view model's snackbarHostState. A diagnostics group (log level and metrics settings),
 * UgcsCredentials and ExperimentalFeatures are stacked in that order, split by two light gray
 * dividers. Only LogLevelSettings and ExperimentalFeatures receive the view model.
 */
package com.dalrevo.companion.ui.screen.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalrevo.companion.ui.common.GroupTitle
import com.dalrevo.companion.R

@Composable
fun OtherSettingsUiComponents(
    menuViewModel: MenuViewModel
) {
    // Shared by the column and both dividers so they all paint the theme background colour.
    val mainMenuItemStyle = Modifier
        .background(MaterialTheme.colorScheme.background)

    // Positional order is start, top, end, bottom: no start inset, 16dp at the end, 12dp top and
    // bottom.
    val contentPadding = Modifier
        .padding(0.dp, 12.dp, 16.dp, 12.dp)

    // The inner padding is applied after verticalScroll, so it pads the scrolling content rather
    // than shrinking the viewport.
    Scaffold(
        snackbarHost = {
            SnackbarHost(hostState = menuViewModel.snackbarHostState)
        },
    ) { innerPadding ->
        Column(
            modifier = mainMenuItemStyle
                .then(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(innerPadding)
                )
                .then(contentPadding),

            ) {

            GroupTitle(
                text = stringResource(R.string.diagnostics),
            )


            LogLevelSettings(menuViewModel = menuViewModel)

            // Called with no arguments, unlike its neighbour, so it does not use the view model.
            MetricsSettings()

            // The 12dp top and bottom padding spaces the divider evenly between sections.
            HorizontalDivider(
                modifier = mainMenuItemStyle
                    .fillMaxWidth()
                    .padding(
                        top = 12.dp,
                        bottom = 12.dp
                    ),
                color = Color.LightGray
            )

            UgcsCredentials()

            HorizontalDivider(
                modifier = mainMenuItemStyle
                    .fillMaxWidth()
                    .padding(
                        top = 12.dp,
                        bottom = 12.dp
                    ),
                color = Color.LightGray
            )

            ExperimentalFeatures(menuViewModel = menuViewModel)

        }
    }
}
