/* Stand-in for the DJI Mobile SDK v5: reports the current list of health notices. */
package dji.v5.manager.diagnostic;

import java.util.List;

public interface DJIDeviceHealthInfoChangeListener {
    void onDeviceHealthInfoUpdate(List<DJIDeviceHealthInfo> infos);
}
