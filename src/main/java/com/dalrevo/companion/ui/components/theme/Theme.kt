package com.dalrevo.companion.ui.components.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// The primary green carries dark content in both themes, so text in the primary's content colour
// stays readable on the light background as well as on the green itself.
private val DarkColors = darkColorScheme(
    primary = ugcsGreen,
    onPrimary = Color.Black,
    secondary = deepPurple,
    onSecondary = Color.White,
)

private val LightColors = lightColorScheme(
    primary = ugcsGreen,
    onPrimary = Color.Black,
    secondary = deepPurple,
    onSecondary = Color.White,
)

/**
 * The app's Material 3 theme: dark by default, light when [darkTheme] is false; [dynamicColor]
 * takes the system's wallpaper colours where Android 12+ offers them. The content is laid on the
 * theme's background, so text without its own colour reads on either theme.
 */
@Composable
fun UgcsCompanionTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }

    MaterialTheme(colorScheme = colorScheme, typography = UgcsTypography) {
        Surface(modifier = Modifier.fillMaxSize(), color = colorScheme.background, content = content)
    }
}
