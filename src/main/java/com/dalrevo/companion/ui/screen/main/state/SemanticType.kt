package com.dalrevo.companion.ui.screen.main.state

import androidx.annotation.StringRes
import com.dalrevo.companion.R

/** What a telemetry value measures, with the string resource of its unit. */
enum class SemanticType(@StringRes val measurement: Int) {
    Distance(R.string.meter),
    Height(R.string.meter),
    Speed(R.string.m_per_second),
}
