/* Stand-in for the DJI Mobile SDK v5: SDK initialisation and app registration. Initialisation
   completes at once; registration succeeds and connects the stand-in aircraft (ConnectedAircraft). */
package dji.v5.manager;

import android.content.Context;
import dji.v5.common.register.DJISDKInitEvent;
import dji.v5.manager.interfaces.SDKManagerCallback;

public class SDKManager {
    private static final SDKManager INSTANCE = new SDKManager();

    private SDKManagerCallback callback;

    public static SDKManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, SDKManagerCallback callback) {
        this.callback = callback;
        callback.onInitProcess(DJISDKInitEvent.INITIALIZE_COMPLETE, 100);
    }

    public void registerApp() {
        if (callback == null) throw new IllegalStateException("registerApp() before init().");
        ConnectedAircraft.connect();
        callback.onRegisterSuccess();
        callback.onProductConnect(ConnectedAircraft.PRODUCT.ordinal());
    }
}
