/*
 * Turns device-status change callbacks into a Flow through a shared callbackFlow helper, and adds
 * a plain function that delegates to the extension.
 */
package com.dalrevo.facades.dji.msdk5

import com.sph.kotlin.callbackFlow
import dji.v5.manager.diagnostic.DJIDeviceStatus
import dji.v5.manager.diagnostic.DJIDeviceStatusChangeListener
import dji.v5.manager.interfaces.IDeviceStatusManager
import kotlinx.coroutines.flow.Flow

fun IDeviceStatusManager.listenDeviceStatus(): Flow<DJIDeviceStatus> {
    // The helper gets a getter for the current status plus the add and remove listener methods.
    return callbackFlow({ this.currentDJIDeviceStatus }, this::addDJIDeviceStatusChangeListener, this::removeDJIDeviceStatusChangeListener) {
        // The listener ignores its first argument and forwards only the new value.
        DJIDeviceStatusChangeListener { _, value -> this.onValueChanged(value) }
    }
}

/** The same in plain form: listenDeviceStatus(manager). */
@JvmName("listenDeviceStatusOf")
fun listenDeviceStatus(manager: IDeviceStatusManager): Flow<DJIDeviceStatus> = manager.listenDeviceStatus()
