/* Stand-in for the DJI Mobile SDK v5: the flight controller's simulator. */
package dji.v5.manager.interfaces;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.simulator.InitializationSettings;

public interface ISimulatorManager {
    boolean isSimulatorEnabled();

    void enableSimulator(InitializationSettings settings, CommonCallbacks.CompletionCallback callback);

    void disableSimulator(CommonCallbacks.CompletionCallback callback);
}
