/*
 * Gives three readings of an SDK network RTK service state for DjiRtk's Ntrip service summary:
 * whether it counts as connected, whether it counts as disabled, and a user-facing text. DjiRtk
 * checks connected first and disabled second, so the description shows only when a state is
 * neither. Each when lists states explicitly and ends in else, so states outside the list read as
 * not connected and not disabled.
 */
package com.dalrevo.companion.facade.dji.modern.rtk.adapters

import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState

/**
 * Checks whether RTK is connected (states that are only connecting count as not connected).
 */
val RTKServiceState.isRtkConnected get() = when (this) {
    RTKServiceState.CONNECTING -> false
    RTKServiceState.RTCM_CONNECTING -> false
    RTKServiceState.SERVICE_SUSPENSION -> false
    // Six states count as connected: TRANSMITTING, RTCM_NORMAL, RTCM_USER_HAS_ACTIVATE,
    // RTCM_USER_ACCOUNT_EXPIRES_SOON, RTCM_CONNECTED and RTCM_USE_DEFAULT_MOUNT_POINT.
    RTKServiceState.TRANSMITTING -> true

    RTKServiceState.RTCM_NORMAL -> true
    RTKServiceState.RTCM_AUTH_FAILED -> false
    RTKServiceState.RTCM_USER_NOT_BOUNDED -> false
    RTKServiceState.RTCM_USER_NOT_ACTIVATED -> false
    RTKServiceState.RTCM_USER_HAS_ACTIVATE -> true
    // An account about to expire still counts as connected, so DjiRtk shows Connected rather than
    // a warning text.
    RTKServiceState.RTCM_USER_ACCOUNT_EXPIRES_SOON -> true
    RTKServiceState.RTCM_SET_COORDINATE_FAILURE -> false
    RTKServiceState.RTCM_CONNECTED -> true
    RTKServiceState.RTCM_USE_DEFAULT_MOUNT_POINT -> true

    // Login, request and reachability failures are neither connected nor disabled, so their
    // description text becomes the displayed state.
    RTKServiceState.LOGIN_FAILURE -> false
    RTKServiceState.INVALID_REQUEST -> false
    RTKServiceState.NETWORK_NOT_REACHABLE -> false
    RTKServiceState.SERVER_NOT_REACHABLE -> false

    RTKServiceState.DISABLED -> false
    RTKServiceState.ACCOUNT_EXPIRED -> false
    RTKServiceState.ACCOUNT_ERROR -> false

    // These three read as not connected even though their description says "Connecting...".
    RTKServiceState.READY -> false
    RTKServiceState.RTCM_ILLEGAL_UTC_TIME -> false
    RTKServiceState.RTK_START_PROCESSING -> false
    RTKServiceState.UNKNOWN -> false
    else -> false
}

/**
 * Only DISABLED returns true.
 */
val RTKServiceState.isRtkDisabled get() = when (this) {
    RTKServiceState.CONNECTING -> false
    RTKServiceState.RTCM_CONNECTING -> false
    RTKServiceState.SERVICE_SUSPENSION -> false
    RTKServiceState.TRANSMITTING -> false

    RTKServiceState.RTCM_NORMAL -> false
    RTKServiceState.RTCM_AUTH_FAILED -> false
    RTKServiceState.RTCM_USER_NOT_BOUNDED -> false
    RTKServiceState.RTCM_USER_NOT_ACTIVATED -> false
    RTKServiceState.RTCM_USER_HAS_ACTIVATE -> false
    RTKServiceState.RTCM_USER_ACCOUNT_EXPIRES_SOON -> false
    RTKServiceState.RTCM_SET_COORDINATE_FAILURE -> false
    RTKServiceState.RTCM_CONNECTED -> false
    RTKServiceState.RTCM_USE_DEFAULT_MOUNT_POINT -> false

    RTKServiceState.LOGIN_FAILURE -> false
    RTKServiceState.INVALID_REQUEST -> false
    RTKServiceState.NETWORK_NOT_REACHABLE -> false
    RTKServiceState.SERVER_NOT_REACHABLE -> false

    // A DISABLED service becomes RtkState.Disabled in DjiRtk, so its "Not connected." text below
    // is not shown there.
    RTKServiceState.DISABLED -> true
    RTKServiceState.ACCOUNT_EXPIRED -> false
    RTKServiceState.ACCOUNT_ERROR -> false

    RTKServiceState.READY -> false
    RTKServiceState.RTCM_ILLEGAL_UTC_TIME -> false
    RTKServiceState.RTK_START_PROCESSING -> false
    RTKServiceState.UNKNOWN -> false
    else -> false
}

/**
 * Several states share one text. READY, RTCM_CONNECTING and RTK_START_PROCESSING all read
 * "Connecting...". ACCOUNT_EXPIRED and RTCM_ILLEGAL_UTC_TIME both read as a time verification
 * failure. Any other state reads "Connected." when it counts as connected, else "Not connected."
 */
val RTKServiceState.description
    get() = when (this) {
        RTKServiceState.CONNECTING -> "Connecting to server..."
        RTKServiceState.ACCOUNT_EXPIRED -> "Time verification failed."
        RTKServiceState.DISABLED -> "Not connected."
        RTKServiceState.RTCM_AUTH_FAILED -> "Verification failed."
        RTKServiceState.RTCM_ILLEGAL_UTC_TIME -> "Time verification failed."
        RTKServiceState.LOGIN_FAILURE -> "Verification failed."
        RTKServiceState.NETWORK_NOT_REACHABLE -> "Network unavailable."
        RTKServiceState.SERVER_NOT_REACHABLE -> "Connecting to server failed."
        RTKServiceState.RTCM_USER_NOT_ACTIVATED -> "Account not activated."
        RTKServiceState.SERVICE_SUSPENSION -> "Suspending account."
        RTKServiceState.RTCM_SET_COORDINATE_FAILURE -> "Setting network RTK coordinates failed."
        RTKServiceState.ACCOUNT_ERROR -> "Account error."
        RTKServiceState.RTCM_CONNECTING -> "Connecting..."
        RTKServiceState.RTK_START_PROCESSING -> "Connecting..."
        RTKServiceState.RTCM_USER_NOT_BOUNDED -> "Account not registered."
        RTKServiceState.INVALID_REQUEST -> "Request rejected by server."
        // Of the unlisted states, TRANSMITTING and RTCM_CONNECTED fall to else and read
        // "Connected.", while UNKNOWN falls to else and reads "Not connected.".
        RTKServiceState.READY -> "Connecting..."

        else -> if (isRtkConnected) "Connected." else "Not connected."
    }
