/* Stand-in for the DJI Mobile SDK v5: a network (NTRIP) RTK correction service. */
package dji.v5.manager.interfaces;

import dji.rtk.CoordinateSystem;
import dji.sdk.keyvalue.value.rtkbasestation.RTKCustomNetworkSetting;
import dji.v5.common.callback.CommonCallbacks;

public interface INetworkRTKManager {
    void setCustomNetworkRTKSettings(RTKCustomNetworkSetting settings);

    void init();

    void startNetworkRTKService(CoordinateSystem coordinateSystem, CommonCallbacks.CompletionCallback callback);

    void stopNetworkRTKService(CommonCallbacks.CompletionCallback callback);
}
