/* Stand-in for the DJI Mobile SDK v5: virtual stick. Enabling hands flight control to the app
   (MSDK) and, in flight, puts the aircraft in VIRTUAL_STICK mode; disabling hands it back to the
   remote controller and the aircraft hovers (GPS_NORMAL). */
package dji.v5.manager.aircraft.virtualstick;

import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthority;
import dji.sdk.keyvalue.value.flightcontroller.FlightControlAuthorityChangeReason;
import dji.sdk.keyvalue.value.flightcontroller.FlightMode;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.ErrorType;
import dji.v5.manager.ConnectedAircraft;
import dji.v5.manager.interfaces.IVirtualStickManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VirtualStickManager implements IVirtualStickManager {
    private static final VirtualStickManager INSTANCE = new VirtualStickManager();

    private final List<VirtualStickStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;

    public static VirtualStickManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void init() {
        // Nothing to prepare: the state is reported to each listener as it is set.
    }

    /** Adds a listener (the manager keeps every listener set); it gets the current state at once. */
    @Override
    public void setVirtualStickStateListener(VirtualStickStateListener listener) {
        listeners.add(listener);
        listener.onVirtualStickStateUpdate(state());
    }

    @Override
    public void removeVirtualStickStateListener(VirtualStickStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void enableVirtualStick(CommonCallbacks.CompletionCallback callback) {
        if (!ConnectedAircraft.isTrue(FlightControllerKey.KeyConnection)) {
            Completion.answer(callback, new DJICommonError(ErrorType.FLIGHT_CONTROLLER, "NOT_CONNECTED", "The aircraft is not connected."));
            return;
        }
        if (ConnectedAircraft.isTrue(FlightControllerKey.KeyIsFlying)) {
            ConnectedAircraft.set(FlightControllerKey.KeyFlightMode, FlightMode.VIRTUAL_STICK);
        }
        change(true);
        Completion.answer(callback, null);
    }

    @Override
    public void disableVirtualStick(CommonCallbacks.CompletionCallback callback) {
        if (ConnectedAircraft.value(FlightControllerKey.KeyFlightMode) == FlightMode.VIRTUAL_STICK) {
            ConnectedAircraft.set(FlightControllerKey.KeyFlightMode, FlightMode.GPS_NORMAL);
        }
        change(false);
        Completion.answer(callback, null);
    }

    /** Device side: flight control is with the remote controller as the aircraft connects. */
    public void reset() {
        enabled = false;
        VirtualStickState state = state();
        for (VirtualStickStateListener listener : listeners) listener.onVirtualStickStateUpdate(state);
    }

    private void change(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        VirtualStickState state = state();
        for (VirtualStickStateListener listener : listeners) {
            listener.onChangeReasonUpdate(FlightControlAuthorityChangeReason.MSDK_REQUEST);
            listener.onVirtualStickStateUpdate(state);
        }
    }

    private VirtualStickState state() {
        return new VirtualStickState(enabled, enabled ? FlightControlAuthority.MSDK : FlightControlAuthority.RC, false);
    }
}
