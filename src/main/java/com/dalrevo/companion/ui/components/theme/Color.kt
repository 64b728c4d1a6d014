package com.dalrevo.companion.ui.components.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

val ugcsGreen = Color(0xFF2EB84B)
val deepPurple = Color(0xFF4527A0)

// Material 3 baseline error pair, used where an error badge must look the same in both themes.
val m3Error = Color(0xFFB3261E)
val m3OnError = Color(0xFFFFFFFF)

val extendedFabBackground = ugcsGreen
val extendedFabContent = Color(0xFF000000)
val supportFabBackground = Color(0xFF2B2B2B)
val supportFabContent = Color(0xFFFFFFFF)

// Fixed state colours, for indicators drawn on any background (e.g. status dots).
val AlertOk = Color(0xFF2EB84B)
val AlertWarning = Color(0xFFF5A623)
val AlertCritical = Color(0xFFE53935)

// Darker shades of the state colours, which stay readable as text on a light surface.
private val AlertOkOnLight = Color(0xFF1B7F33)
private val AlertWarningOnLight = Color(0xFFA15C00)
private val AlertCriticalOnLight = Color(0xFFC62828)

private val isLightTheme: Boolean
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surface.luminance() > 0.5f

// State colours that follow the current theme: the fixed colours on a dark theme, darker shades
// on a light one.
val alertOk: Color
    @Composable @ReadOnlyComposable get() = if (isLightTheme) AlertOkOnLight else AlertOk
val alertWarning: Color
    @Composable @ReadOnlyComposable get() = if (isLightTheme) AlertWarningOnLight else AlertWarning
val alertCritical: Color
    @Composable @ReadOnlyComposable get() = if (isLightTheme) AlertCriticalOnLight else AlertCritical
