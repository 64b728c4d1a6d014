/* Stand-in for the DJI Mobile SDK v5: the device health notices, which follow the device status:
   none while it is normal, else one notice with its text and warning level. */
package dji.v5.manager.diagnostic;

import dji.v5.manager.interfaces.IDeviceHealthManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceHealthManager implements IDeviceHealthManager {
    private static final DeviceHealthManager INSTANCE = new DeviceHealthManager();

    private final List<DJIDeviceHealthInfoChangeListener> listeners = new CopyOnWriteArrayList<>();

    private DeviceHealthManager() {
        DeviceStatusManager.getInstance().addDJIDeviceStatusChangeListener((from, to) -> {
            List<DJIDeviceHealthInfo> infos = infos(to);
            for (DJIDeviceHealthInfoChangeListener listener : listeners) listener.onDeviceHealthInfoUpdate(infos);
        });
    }

    public static DeviceHealthManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void addDJIDeviceHealthInfoChangeListener(DJIDeviceHealthInfoChangeListener listener) {
        listeners.add(listener);
        listener.onDeviceHealthInfoUpdate(infos(DeviceStatusManager.getInstance().getCurrentDJIDeviceStatus()));
    }

    @Override
    public void removeDJIDeviceHealthInfoChangeListener(DJIDeviceHealthInfoChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notices here come only from the overall device status: none at the NORMAL level, else one
     * whose code is the status name and whose title and description are both its text, whereas the
     * SDK reports the aircraft's own health notices.
     */
    private static List<DJIDeviceHealthInfo> infos(DJIDeviceStatus status) {
        if (status.warningLevel() == WarningLevel.NORMAL) return List.of();
        return List.of(new DJIDeviceHealthInfo(status.name(), status.description(), status.description(), status.warningLevel()));
    }
}
