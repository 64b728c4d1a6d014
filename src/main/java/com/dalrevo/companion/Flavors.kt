package com.dalrevo.companion

/**
 * Product flavour names, as BuildConfig.FLAVOR holds them.
 */
object Flavors {
    const val MODERN = "modern"
}
