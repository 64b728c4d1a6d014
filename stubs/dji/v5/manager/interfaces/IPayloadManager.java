/* Stand-in for the DJI Mobile SDK v5: one payload port (basic info, widgets, data channel). */
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.value.payload.WidgetValue;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.payload.listener.PayloadBasicInfoListener;
import dji.v5.manager.aircraft.payload.listener.PayloadDataListener;
import dji.v5.manager.aircraft.payload.listener.PayloadWidgetInfoListener;

public interface IPayloadManager {
    void init();

    void destroy();

    void addPayloadBasicInfoListener(PayloadBasicInfoListener listener);

    void removePayloadBasicInfoListener(PayloadBasicInfoListener listener);

    void clearAllPayloadBasicInfoListener();

    void addPayloadWidgetInfoListener(PayloadWidgetInfoListener listener);

    void removePayloadWidgetInfoListener(PayloadWidgetInfoListener listener);

    void clearAllPayloadWidgetInfoListener();

    void addPayloadDataListener(PayloadDataListener listener);

    void removePayloadDataListener(PayloadDataListener listener);

    void clearAllPayloadDataListener();

    void pullWidgetInfoFromPayload(CommonCallbacks.CompletionCallback callback);

    void setWidgetValue(WidgetValue value, CommonCallbacks.CompletionCallback callback);

    void sendDataToPayload(byte[] data, CommonCallbacks.CompletionCallback callback);
}
