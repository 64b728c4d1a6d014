/* Stand-in for the DJI Mobile SDK v5: the RTK reference station keys the app reads, sets or performs. */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource;
import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState;
import dji.sdk.keyvalue.value.rtkbasestation.RTKStationConnetState;

public final class RtkBaseStationKey {
    private RtkBaseStationKey() {
    }

    private static <T> DJIKeyInfo<T> key(String name) {
        return new DJIKeyInfo<>("RtkBaseStation", name);
    }

    public static final DJIKeyInfo<RTKReferenceStationSource> KeyRTKReferenceStationSource = key("RTKReferenceStationSource");
    public static final DJIKeyInfo<RTKServiceState> KeyRTKCustomNetworkServiceState = key("RTKCustomNetworkServiceState");
    public static final DJIKeyInfo<RTKStationConnetState> KeyRTKBaseStationConnectState = key("RTKBaseStationConnectState");
}
