/* Stand-in for the DJI Mobile SDK v5: virtual stick (flight control by the app). */
package dji.v5.manager.interfaces;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.virtualstick.VirtualStickStateListener;

public interface IVirtualStickManager {
    void init();

    void setVirtualStickStateListener(VirtualStickStateListener listener);

    void removeVirtualStickStateListener(VirtualStickStateListener listener);

    void enableVirtualStick(CommonCallbacks.CompletionCallback callback);

    void disableVirtualStick(CommonCallbacks.CompletionCallback callback);
}
