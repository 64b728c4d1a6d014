package com.dalrevo.companion.utils

import android.content.Context
import android.os.Build
import com.dalrevo.companion.BuildConfig

/**
 * One line describing the device, the OS and this build, for the head of the log.
 */
fun generateDeviceInfo(context: Context): String =
    "Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}), " +
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
        "${context.packageName} ${BuildConfig.VERSION_NAME} (${BuildConfig.FLAVOR}, ${BuildConfig.BUILD_TYPE})."
