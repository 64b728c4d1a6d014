/*
 * Wraps a receiver as a one-argument function that passes a completion callback to
 * ISimulatorManager.disableSimulator, so the call can be handed around as a plain function value.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.interfaces.ISimulatorManager

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DjiFlightControllerDisableSimulator(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    ISimulatorManager::class.java,
    "disableSimulator",
    "disableSimulator(Ldji/v5/common/callback/CommonCallbacks\$CompletionCallback;)V",
    0,
),
    Function1<CommonCallbacks.CompletionCallback, Any?> {
    /**
     * The receiver must be an ISimulatorManager, or the cast throws ClassCastException; the
     * outcome is reported only through callback.
     */
    override fun invoke(callback: CommonCallbacks.CompletionCallback) {
        (receiver as ISimulatorManager).disableSimulator(callback)
    }
}
