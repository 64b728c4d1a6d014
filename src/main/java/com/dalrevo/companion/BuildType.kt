package com.dalrevo.companion

/**
 * The build variant this app was built as; [current] follows BuildConfig.BUILD_TYPE.
 */
enum class BuildType {
    Release,
    Debug,
    Experimental;

    companion object {
        val current: BuildType = entries.single { it.name.equals(BuildConfig.BUILD_TYPE, ignoreCase = true) }
    }
}
