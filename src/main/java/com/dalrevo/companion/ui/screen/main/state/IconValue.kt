package com.dalrevo.companion.ui.screen.main.state

import androidx.annotation.DrawableRes

/** A value shown as text beside an icon; no icon leaves a placeholder. */
data class IconValue(
    @DrawableRes val iconResource: Int?,
    val value: String?,
)
