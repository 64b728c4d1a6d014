package com.dalrevo.companion.utils

import kotlin.math.roundToInt

/**
 * A fraction (0.876) as a whole percent ("88"); "--" when unknown (null or NaN).
 */
fun Float?.toPercentString(): String =
    if (this == null || isNaN()) "--" else (this * 100).roundToInt().toString()
