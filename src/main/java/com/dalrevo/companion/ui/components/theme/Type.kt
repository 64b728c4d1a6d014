package com.dalrevo.companion.ui.components.theme

import androidx.compose.material3.Typography

/** The app's type scale: Material 3's. */
internal val UgcsTypography: Typography = Typography()
