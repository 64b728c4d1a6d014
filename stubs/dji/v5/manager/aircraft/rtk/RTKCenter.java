/* Stand-in for the DJI Mobile SDK v5: the aircraft's RTK module. It keeps what the calls set
   (module enabled, maintain accuracy, reference station source in RtkBaseStationKey) and reports
   the state that follows: the positioning solution is FIXED_POINT while the enabled module gets
   network corrections (TRANSMITTING), SINGLE_POINT while enabled without them, NONE when off. */
package dji.v5.manager.aircraft.rtk;

import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.key.RtkBaseStationKey;
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource;
import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.ErrorType;
import dji.v5.manager.ConnectedAircraft;
import dji.v5.manager.KeyManager;
import dji.v5.manager.interfaces.INetworkRTKManager;
import dji.v5.manager.interfaces.IRTKCenter;
import dji.v5.manager.interfaces.IRTKStationManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RTKCenter implements IRTKCenter {
    private static final RTKCenter INSTANCE = new RTKCenter();

    private final List<RTKSystemStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<RTKLocationInfoListener> locationListeners = new CopyOnWriteArrayList<>();
    private final NetworkRTKManager networkRTKManager = new NetworkRTKManager();
    /**
     * This station manager has no methods of its own, while the SDK's station manager works with a
     * connected RTK base station.
     */
    private final IRTKStationManager stationManager = new IRTKStationManager() {
    };
    private boolean moduleConnected;
    private boolean enabled;
    private boolean maintainAccuracy;
    private RTKSatelliteInfo satellites;

    private RTKCenter() {
        KeyManager keyManager = KeyManager.getInstance();
        keyManager.listen(KeyTools.createKey(RtkBaseStationKey.KeyRTKReferenceStationSource), this, (old, value) -> changed());
        keyManager.listen(KeyTools.createKey(RtkBaseStationKey.KeyRTKCustomNetworkServiceState), this, (old, value) -> changed());
        keyManager.listen(KeyTools.createKey(FlightControllerKey.KeyAircraftLocation3D), this, (old, value) -> locationChanged());
    }

    public static RTKCenter getInstance() {
        return INSTANCE;
    }

    @Override
    public void addRTKSystemStateListener(RTKSystemStateListener listener) {
        stateListeners.add(listener);
        listener.onUpdate(state());
    }

    @Override
    public void removeRTKSystemStateListener(RTKSystemStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void addRTKLocationInfoListener(RTKLocationInfoListener listener) {
        locationListeners.add(listener);
        listener.onUpdate(locationInfo());
    }

    @Override
    public void removeRTKLocationInfoListener(RTKLocationInfoListener listener) {
        locationListeners.remove(listener);
    }

    @Override
    public void setRTKReferenceStationSource(RTKReferenceStationSource source, CommonCallbacks.CompletionCallback callback) {
        ConnectedAircraft.set(RtkBaseStationKey.KeyRTKReferenceStationSource, source);
        if (source != RTKReferenceStationSource.NTRIP_NETWORK_SERVICE && source != RTKReferenceStationSource.CUSTOM_NETWORK_SERVICE) {
            ConnectedAircraft.set(RtkBaseStationKey.KeyRTKCustomNetworkServiceState, RTKServiceState.DISABLED);
        }
        Completion.answer(callback, null);
    }

    @Override
    public void getRTKReferenceStationSource(CommonCallbacks.CompletionCallbackWithParam<RTKReferenceStationSource> callback) {
        RTKReferenceStationSource source = ConnectedAircraft.value(RtkBaseStationKey.KeyRTKReferenceStationSource);
        Completion.answer(callback, source == null ? RTKReferenceStationSource.UNKNOWN : source, null);
    }

    @Override
    public void setAircraftRTKModuleEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            if (!moduleConnected) {
                Completion.answer(callback, new DJICommonError(ErrorType.RTK, "NOT_CONNECTED", "The aircraft has no RTK module."));
                return;
            }
            this.enabled = enabled;
        }
        Completion.answer(callback, null);
        changed();
    }

    @Override
    public void setRTKMaintainAccuracyEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            maintainAccuracy = enabled;
        }
        Completion.answer(callback, null);
        changed();
    }

    @Override
    public INetworkRTKManager getCustomRTKManager() {
        return networkRTKManager;
    }

    @Override
    public IRTKStationManager getRtkStationManager() {
        return stationManager;
    }

    /** Device side: the RTK module as the aircraft connects (switched off). */
    public void reset(boolean moduleConnected, RTKSatelliteInfo satellites) {
        synchronized (this) {
            this.moduleConnected = moduleConnected;
            this.satellites = satellites;
            enabled = false;
            maintainAccuracy = false;
        }
        networkRTKManager.reset();
        changed();
    }

    private synchronized RTKPositioningSolution solution() {
        if (!moduleConnected || !enabled) return RTKPositioningSolution.NONE;
        return ConnectedAircraft.value(RtkBaseStationKey.KeyRTKCustomNetworkServiceState) == RTKServiceState.TRANSMITTING
                ? RTKPositioningSolution.FIXED_POINT : RTKPositioningSolution.SINGLE_POINT;
    }

    private synchronized RTKSystemState state() {
        boolean fixed = solution() == RTKPositioningSolution.FIXED_POINT;
        RTKSatelliteInfo tracked = !enabled || satellites == null ? null : new RTKSatelliteInfo(satellites.getMobileStationReceiver1Info(),
                satellites.getMobileStationReceiver2Info(), fixed ? satellites.getBaseStationReceiverInfo() : List.of());
        return new RTKSystemState(moduleConnected, fixed, enabled, maintainAccuracy, tracked);
    }

    private RTKLocationInfo locationInfo() {
        RTKPositioningSolution solution = solution();
        // The base station location and the three standard deviations are always null here, while
        // the SDK fills them from the RTK measurements.
        RTKLocation location = new RTKLocation(null, solution == RTKPositioningSolution.NONE ? null
                : ConnectedAircraft.value(FlightControllerKey.KeyAircraftLocation3D), null, null, null, solution);
        return new RTKLocationInfo(location, ConnectedAircraft.value(FlightControllerKey.KeyCompassHeading));
    }

    private void changed() {
        RTKSystemState state = state();
        for (RTKSystemStateListener listener : stateListeners) listener.onUpdate(state);
        locationChanged();
    }

    private void locationChanged() {
        RTKLocationInfo info = locationInfo();
        for (RTKLocationInfoListener listener : locationListeners) listener.onUpdate(info);
    }
}
