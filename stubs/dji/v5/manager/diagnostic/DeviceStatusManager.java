/* Stand-in for the DJI Mobile SDK v5: the overall device status, which follows the key values:
   remote controller or aircraft disconnected, critically low or low battery, returning home, in
   the air, or ready on the ground. */
package dji.v5.manager.diagnostic;

import dji.sdk.keyvalue.key.DJIKeyInfo;
import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.key.RemoteControllerKey;
import dji.sdk.keyvalue.value.flightcontroller.FlightMode;
import dji.v5.manager.ConnectedAircraft;
import dji.v5.manager.KeyManager;
import dji.v5.manager.interfaces.IDeviceStatusManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStatusManager implements IDeviceStatusManager {
    private static final DeviceStatusManager INSTANCE = new DeviceStatusManager();

    private final List<DJIDeviceStatusChangeListener> listeners = new CopyOnWriteArrayList<>();
    private DJIDeviceStatus status;

    private DeviceStatusManager() {
        status = compute();
        for (DJIKeyInfo<?> info : List.of(RemoteControllerKey.KeyConnection, FlightControllerKey.KeyConnection,
                FlightControllerKey.KeyIsSeriousLowBatteryWarning, FlightControllerKey.KeyIsLowBatteryWarning,
                FlightControllerKey.KeyFlightMode, FlightControllerKey.KeyIsFlying)) {
            KeyManager.getInstance().listen(KeyTools.createKey(info), this, (old, value) -> update());
        }
    }

    public static DeviceStatusManager getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized DJIDeviceStatus getCurrentDJIDeviceStatus() {
        return status;
    }

    @Override
    public void addDJIDeviceStatusChangeListener(DJIDeviceStatusChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDJIDeviceStatusChangeListener(DJIDeviceStatusChangeListener listener) {
        listeners.remove(listener);
    }

    private void update() {
        DJIDeviceStatus from, to;
        synchronized (this) {
            from = status;
            to = compute();
            if (from == to) return;
            status = to;
        }
        for (DJIDeviceStatusChangeListener listener : listeners) listener.onDeviceStatusUpdate(from, to);
    }

    /**
     * Only six statuses can result here, checked in this order, whereas the SDK's device status
     * also reports many others, such as compass or IMU errors.
     */
    private static DJIDeviceStatus compute() {
        if (!ConnectedAircraft.isTrue(RemoteControllerKey.KeyConnection)) return DJIDeviceStatus.REMOTE_DISCONNECT;
        if (!ConnectedAircraft.isTrue(FlightControllerKey.KeyConnection)) return DJIDeviceStatus.AIRCRAFT_DISCONNECT;
        if (ConnectedAircraft.isTrue(FlightControllerKey.KeyIsSeriousLowBatteryWarning)) return DJIDeviceStatus.SERIOUS_LOW_POWER;
        if (ConnectedAircraft.isTrue(FlightControllerKey.KeyIsLowBatteryWarning)) return DJIDeviceStatus.LOW_POWER;
        if (ConnectedAircraft.value(FlightControllerKey.KeyFlightMode) == FlightMode.GO_HOME) return DJIDeviceStatus.GOHOME;
        return ConnectedAircraft.isTrue(FlightControllerKey.KeyIsFlying) ? DJIDeviceStatus.NORMAL_IN_THE_AIR : DJIDeviceStatus.NORMAL;
    }
}
