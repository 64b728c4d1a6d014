/* Stand-in for the DJI Mobile SDK v5: the aircraft's RTK module and its correction sources. */
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.rtk.RTKLocationInfoListener;
import dji.v5.manager.aircraft.rtk.RTKSystemStateListener;

public interface IRTKCenter {
    void addRTKSystemStateListener(RTKSystemStateListener listener);

    void removeRTKSystemStateListener(RTKSystemStateListener listener);

    void addRTKLocationInfoListener(RTKLocationInfoListener listener);

    void removeRTKLocationInfoListener(RTKLocationInfoListener listener);

    void setRTKReferenceStationSource(RTKReferenceStationSource source, CommonCallbacks.CompletionCallback callback);

    void getRTKReferenceStationSource(CommonCallbacks.CompletionCallbackWithParam<RTKReferenceStationSource> callback);

    void setAircraftRTKModuleEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback);

    void setRTKMaintainAccuracyEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback);

    INetworkRTKManager getCustomRTKManager();

    IRTKStationManager getRtkStationManager();
}
