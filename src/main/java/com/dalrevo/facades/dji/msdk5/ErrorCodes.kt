/*
 * Holds error codes as compile-time string constants, usable in when branches and annotations. The
 * nested object groups the codes for an interrupted wayline run under its own name.
 */
package com.dalrevo.facades.dji.msdk5

object ErrorCodes {
    /**
     * This value is a prefix of the two INTERRUPT_REASON_AVOID_* codes below, so a startsWith
     * check on it also matches them.
     */
    const val OBSTACLE_AVOIDANCE_ERROR_CODE = "INTERRUPT_REASON_AVOID"

    const val LIVESTREAM_NETWORK_ERROR_CODE = "LIVESTREAM.NETWORK_ERR"
    const val LIVESTREAM_UNKNOWN_ERROR_CODE = "LIVESTREAM.UNKNOWN"
    const val RTK_SERVER_SETTINGS_WRONG_ERROR_CODE = "RTK_CUSTOM_NETWORK_SERVER_START_FAIL"
    const val RTK_SETTINGS_INVALID_ERROR_CODE = "RTK_CUSTOM_NETWORK_SETTING_INVALID"

    const val RADIUS_LIMIT = "RADIUS_LIMIT"
    const val BOUNDARY_LIMIT = "BOUNDARY_LIMIT"
    const val USER_BREAK = "USER_BREAK"
    const val PARAM_OUT_OF_RANGE = "PARAM_OUT_OF_RANGE"
    const val PARAMETERS_SET_ERROR = "PARAMETERS_SET_ERROR"

    const val INTERRUPT_REASON_AVOID_RADIUS_LIMIT = "INTERRUPT_REASON_AVOID_RADIUS_LIMIT"
    const val INTERRUPT_REASON_AVOID_USER_REQ_BREAK = "INTERRUPT_REASON_AVOID_USER_REQ_BREAK"

    /**
     * Nested constants are referenced as WaylineExecutionInterrupted.NAME, apart from the
     * top-level codes.
     */
    object WaylineExecutionInterrupted {
        // Flying height over
        const val MISSION_FLYING_HEIGHT_LIMIT_ERROR_CODE = "MISSION_FLYING_HEIGHT_LIMIT"

        // Flying radius over
        const val MISSION_FLYING_RADIUS_LIMIT_ERROR_CODE = "MISSION_FLYING_RADIUS_LIMIT"

        // Cannot execute in current status
        const val CANNOT_EXECUTE_IN_CURRENT_STATUS_ERROR_CODE = "CANT_EXECUTE_IN_CURRENT_STATUS"
    }
}
