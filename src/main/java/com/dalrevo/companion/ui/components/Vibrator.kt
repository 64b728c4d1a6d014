package com.dalrevo.companion.ui.components

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.VibratorManager

/** Short haptic feedback through the device's vibrator service. */
class Vibrator(context: Context) {

    sealed class Duration(val milliseconds: Long) {
        /** A tap on a control. */
        data object Short : Duration(50)

        class Custom(milliseconds: Long) : Duration(milliseconds)
    }

    private val vibrator: android.os.Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(android.os.Vibrator::class.java)
        }

    fun vibrate(duration: Duration) {
        val vibrator = vibrator ?: return
        // A one-shot effect needs a positive length; devices without a vibrator ignore the call.
        if (duration.milliseconds <= 0 || !vibrator.hasVibrator()) return
        vibrator.vibrate(VibrationEffect.createOneShot(duration.milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
