/* Stand-in for the DJI Mobile SDK v5: the health notices of the connected devices. */
package dji.v5.manager.interfaces;

import dji.v5.manager.diagnostic.DJIDeviceHealthInfoChangeListener;

public interface IDeviceHealthManager {
    void addDJIDeviceHealthInfoChangeListener(DJIDeviceHealthInfoChangeListener listener);

    void removeDJIDeviceHealthInfoChangeListener(DJIDeviceHealthInfoChangeListener listener);
}
