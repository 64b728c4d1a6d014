/*
 * Exposes the network RTK service's start and stop calls as suspend functions by handing each to
 * DjiToFutureAdapter.suspendCoroutine.
 */
package com.dalrevo.facades.dji.msdk5

import dji.rtk.CoordinateSystem
import dji.v5.manager.interfaces.INetworkRTKManager

suspend fun INetworkRTKManager.startNetworkRTKService(value: CoordinateSystem) {
    return DjiToFutureAdapter.suspendCoroutine(this::startNetworkRTKService, value)
}

suspend fun INetworkRTKManager.stopNetworkRTKService() {
    return DjiToFutureAdapter.suspendCoroutine(this::stopNetworkRTKService)
}
