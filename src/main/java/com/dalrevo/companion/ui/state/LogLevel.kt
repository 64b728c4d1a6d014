/*
 * Defines the selectable log levels, each with a name string, a numeric id and a description
 * string, and decides per build type which levels may be offered.
 */
package com.dalrevo.companion.ui.state

import com.dalrevo.companion.BuildType
import com.dalrevo.companion.R

enum class LogLevel(val levelNameId: Int, val id: Int, val levelDescriptionRes: Int) {
    /**
     * Only Experimental and Debug builds offer TRACE.
     */
    TRACE(levelNameId = R.string.log_level_trace, id = 2, levelDescriptionRes = R.string.log_level_trace_description) {
        override fun isAvailableFor(buildType: BuildType): Boolean
                = buildType == BuildType.Experimental || buildType == BuildType.Debug
    },
    DEBUG(levelNameId = R.string.log_level_debug, id = 3, levelDescriptionRes = R.string.log_level_debug_description) {
        override fun isAvailableFor(buildType: BuildType): Boolean = true
    },
    INFO(levelNameId = R.string.log_level_info, id = 4, levelDescriptionRes = R.string.log_level_info_description) {
        override fun isAvailableFor(buildType: BuildType): Boolean = true
    };

    internal abstract fun isAvailableFor(buildType: BuildType): Boolean

    companion object {
        /**
         * Throws if no level has the id; for example, 3 gives DEBUG and 1 throws.
         */
        fun getLogLevel(id: Int): LogLevel = LogLevel.entries.single { it.id == id }
    }
}
