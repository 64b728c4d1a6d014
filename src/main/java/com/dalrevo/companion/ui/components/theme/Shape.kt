/*
 * Shared rounded-corner shapes, each named by its corner radius in dp.
 */
package com.dalrevo.companion.ui.components.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

val rounded5 = RoundedCornerShape(5.dp)
val rounded10 = RoundedCornerShape(10.dp)
val rounded12 = RoundedCornerShape(12.dp)
val rounded16 = RoundedCornerShape(16.dp)
