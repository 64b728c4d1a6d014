package com.dalrevo.companion.ui.theme

import androidx.compose.ui.graphics.Color

// A mid grey that sets a selected control apart from the surface in either theme.
val DisabledDark = Color(0xFF707070)
