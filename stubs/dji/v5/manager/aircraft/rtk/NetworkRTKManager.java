/* Stand-in for the DJI Mobile SDK v5: the custom network (NTRIP) RTK service. It keeps the caster
   settings; a started service reports TRANSMITTING in RtkBaseStationKey.KeyRTKCustomNetworkServiceState
   (the stand-in does not contact the caster), a stopped one DISABLED. */
package dji.v5.manager.aircraft.rtk;

import dji.rtk.CoordinateSystem;
import dji.sdk.keyvalue.key.RtkBaseStationKey;
import dji.sdk.keyvalue.value.rtkbasestation.RTKCustomNetworkSetting;
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource;
import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.ErrorType;
import dji.v5.common.error.IDJIError;
import dji.v5.manager.ConnectedAircraft;
import dji.v5.manager.interfaces.INetworkRTKManager;

public class NetworkRTKManager implements INetworkRTKManager {
    private RTKCustomNetworkSetting settings;
    private boolean initialized;

    @Override
    public synchronized void setCustomNetworkRTKSettings(RTKCustomNetworkSetting settings) {
        this.settings = settings;
    }

    @Override
    public synchronized void init() {
        initialized = true;
    }

    /**
     * The coordinate system argument is ignored in this stub, while the SDK starts the network
     * service in the given coordinate system.
     */
    @Override
    public void startNetworkRTKService(CoordinateSystem coordinateSystem, CommonCallbacks.CompletionCallback callback) {
        IDJIError error;
        synchronized (this) {
            RTKReferenceStationSource source = ConnectedAircraft.value(RtkBaseStationKey.KeyRTKReferenceStationSource);
            if (!initialized) {
                error = rtkError("CANT_EXECUTE_IN_CURRENT_STATUS", "The network RTK service is not initialised.");
            } else if (source != RTKReferenceStationSource.NTRIP_NETWORK_SERVICE && source != RTKReferenceStationSource.CUSTOM_NETWORK_SERVICE) {
                error = rtkError("CANT_EXECUTE_IN_CURRENT_STATUS", "The reference station source is " + source + ".");
            } else if (settings == null || isBlank(settings.getServerAddress()) || isBlank(settings.getMountPoint())
                    || settings.getPort() == null || settings.getPort() <= 0 || settings.getPort() > 65535) {
                error = rtkError("RTK_CUSTOM_NETWORK_SETTING_INVALID", "Invalid network RTK settings: " + settings + ".");
            } else {
                error = null;
            }
        }
        if (error == null) ConnectedAircraft.set(RtkBaseStationKey.KeyRTKCustomNetworkServiceState, RTKServiceState.TRANSMITTING);
        Completion.answer(callback, error);
    }

    @Override
    public void stopNetworkRTKService(CommonCallbacks.CompletionCallback callback) {
        ConnectedAircraft.set(RtkBaseStationKey.KeyRTKCustomNetworkServiceState, RTKServiceState.DISABLED);
        Completion.answer(callback, null);
    }

    synchronized void reset() {
        settings = null;
        initialized = false;
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    private static IDJIError rtkError(String code, String description) {
        return new DJICommonError(ErrorType.RTK, code, description);
    }
}
