/* Stand-in for the DJI Mobile SDK v5: the flight controller's simulator. Enabling it (on the ground)
   sets FlightControllerKey.KeyIsSimulatorStarted and puts the aircraft, its home point and its
   satellite count where the settings say; disabling clears the flag. */
package dji.v5.manager.aircraft.simulator;

import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.value.common.LocationCoordinate2D;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.ErrorType;
import dji.v5.manager.ConnectedAircraft;
import dji.v5.manager.interfaces.ISimulatorManager;

public class SimulatorManager implements ISimulatorManager {
    private static final SimulatorManager INSTANCE = new SimulatorManager();

    public static SimulatorManager getInstance() {
        return INSTANCE;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean isSimulatorEnabled() {
        return ConnectedAircraft.isTrue(FlightControllerKey.KeyIsSimulatorStarted);
    }

    @Override
    @SuppressWarnings("deprecation")
    public synchronized void enableSimulator(InitializationSettings settings, CommonCallbacks.CompletionCallback callback) {
        if (!ConnectedAircraft.isTrue(FlightControllerKey.KeyConnection)
                || ConnectedAircraft.isTrue(FlightControllerKey.KeyAreMotorsOn)) {
            Completion.answer(callback, new DJICommonError(ErrorType.FLIGHT_CONTROLLER, "CANT_EXECUTE_IN_CURRENT_STATUS",
                    "The simulator starts only on a connected aircraft with its motors off."));
            return;
        }
        // The aircraft is only placed at the start point; this stub runs no flight model, while
        // the SDK's simulator has the flight controller fly the aircraft from there.
        LocationCoordinate2D start = settings.getLocation();
        ConnectedAircraft.moveTo(start.getLatitude(), start.getLongitude(), 0.0);
        ConnectedAircraft.set(FlightControllerKey.KeyHomeLocation, start);
        ConnectedAircraft.set(FlightControllerKey.KeyGPSSatelliteCount, settings.getSatelliteCount());
        ConnectedAircraft.set(FlightControllerKey.KeyIsSimulatorStarted, true);
        Completion.answer(callback, null);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void disableSimulator(CommonCallbacks.CompletionCallback callback) {
        ConnectedAircraft.set(FlightControllerKey.KeyIsSimulatorStarted, false);
        Completion.answer(callback, null);
    }
}
