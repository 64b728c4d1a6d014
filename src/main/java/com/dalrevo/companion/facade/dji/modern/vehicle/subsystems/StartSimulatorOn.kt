/*
 * Starts simulation by passing the given initialization settings and the optional completion
 * callback straight to the simulator manager's enableSimulator.
 */
package com.dalrevo.companion.facade.dji.modern.vehicle.subsystems

import dji.v5.common.callback.CommonCallbacks
import dji.v5.manager.aircraft.simulator.InitializationSettings
import dji.v5.manager.interfaces.ISimulatorManager

internal fun startSimulatorOn(
  simulatorManager: ISimulatorManager,
  simulationSettings: InitializationSettings,
  callback: CommonCallbacks.CompletionCallback?
) {
  simulatorManager.enableSimulator(simulationSettings, callback)
}
