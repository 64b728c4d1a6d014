/* Stand-in for the DJI Mobile SDK v5: the overall status of the connected devices. */
package dji.v5.manager.interfaces;

import dji.v5.manager.diagnostic.DJIDeviceStatus;
import dji.v5.manager.diagnostic.DJIDeviceStatusChangeListener;

public interface IDeviceStatusManager {
    DJIDeviceStatus getCurrentDJIDeviceStatus();

    void addDJIDeviceStatusChangeListener(DJIDeviceStatusChangeListener listener);

    void removeDJIDeviceStatusChangeListener(DJIDeviceStatusChangeListener listener);
}
