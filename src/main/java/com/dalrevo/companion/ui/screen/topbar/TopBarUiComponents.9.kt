package com.dalrevo.companion.ui.screen.topbar

import androidx.compose.runtime.State
import com.dalrevo.facade.settings.ExperimentalFeatures

// Reads the current experimental feature settings from their state holder.
private fun experimentalFeaturesOf(
    settings: State<ExperimentalFeatures>
): ExperimentalFeatures = settings.value
