package com.dalrevo.companion.ui.components.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.dalrevo.companion.R

private val Gilroy = FontFamily(
    Font(R.font.gilroy_semibold, FontWeight.SemiBold),
    Font(R.font.gilroy_bold, FontWeight.Bold),
)

private fun TextStyle.gilroy(): TextStyle = copy(fontFamily = Gilroy)

/** The Material 3 type scale set in Gilroy. */
internal val UgcsTypography: Typography = Typography().run {
    Typography(
        displayLarge = displayLarge.gilroy(),
        displayMedium = displayMedium.gilroy(),
        displaySmall = displaySmall.gilroy(),
        headlineLarge = headlineLarge.gilroy(),
        headlineMedium = headlineMedium.gilroy(),
        headlineSmall = headlineSmall.gilroy(),
        titleLarge = titleLarge.gilroy(),
        titleMedium = titleMedium.gilroy(),
        titleSmall = titleSmall.gilroy(),
        bodyLarge = bodyLarge.gilroy(),
        bodyMedium = bodyMedium.gilroy(),
        bodySmall = bodySmall.gilroy(),
        labelLarge = labelLarge.gilroy(),
        labelMedium = labelMedium.gilroy(),
        labelSmall = labelSmall.gilroy(),
    )
}
