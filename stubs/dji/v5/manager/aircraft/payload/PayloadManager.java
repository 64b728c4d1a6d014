/* Stand-in for the DJI Mobile SDK v5: one payload port. The payload itself is the device side:
   attach()/detach() put a payload on the port or take it off, receive() delivers bytes the payload
   sends, and getSentData() holds what the app sent to it. */
package dji.v5.manager.aircraft.payload;

import dji.sdk.keyvalue.value.payload.WidgetValue;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.ErrorType;
import dji.v5.common.error.IDJIError;
import dji.v5.manager.aircraft.payload.data.PayloadBasicInfo;
import dji.v5.manager.aircraft.payload.listener.PayloadBasicInfoListener;
import dji.v5.manager.aircraft.payload.listener.PayloadDataListener;
import dji.v5.manager.aircraft.payload.listener.PayloadWidgetInfoListener;
import dji.v5.manager.interfaces.IPayloadManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayloadManager implements IPayloadManager {
    private final PayloadIndexType port;
    private final List<PayloadBasicInfoListener> infoListeners = new CopyOnWriteArrayList<>();
    private final List<PayloadDataListener> dataListeners = new CopyOnWriteArrayList<>();
    private final List<byte[]> sentData = new ArrayList<>();
    private volatile PayloadBasicInfo info = new PayloadBasicInfo(false, null);

    PayloadManager(PayloadIndexType port) {
        this.port = port;
    }

    @Override
    public void init() {
        // The port reports as soon as a listener is added: there is nothing to start.
    }

    @Override
    public void destroy() {
        clearAllPayloadBasicInfoListener();
        clearAllPayloadDataListener();
    }

    @Override
    public void addPayloadBasicInfoListener(PayloadBasicInfoListener listener) {
        infoListeners.add(listener);
        listener.onPayloadBasicInfoUpdate(info);
    }

    @Override
    public void removePayloadBasicInfoListener(PayloadBasicInfoListener listener) {
        infoListeners.remove(listener);
    }

    @Override
    public void clearAllPayloadBasicInfoListener() {
        infoListeners.clear();
    }

    @Override
    public void addPayloadWidgetInfoListener(PayloadWidgetInfoListener listener) {
        // The stand-in's payloads have no widgets to report.
    }

    @Override
    public void removePayloadWidgetInfoListener(PayloadWidgetInfoListener listener) {
    }

    @Override
    public void clearAllPayloadWidgetInfoListener() {
    }

    @Override
    public void addPayloadDataListener(PayloadDataListener listener) {
        dataListeners.add(listener);
    }

    @Override
    public void removePayloadDataListener(PayloadDataListener listener) {
        dataListeners.remove(listener);
    }

    @Override
    public void clearAllPayloadDataListener() {
        dataListeners.clear();
    }

    @Override
    public void pullWidgetInfoFromPayload(CommonCallbacks.CompletionCallback callback) {
        Completion.answer(callback, connectedOrError());
    }

    @Override
    public void setWidgetValue(WidgetValue value, CommonCallbacks.CompletionCallback callback) {
        Completion.answer(callback, connectedOrError());
    }

    @Override
    public void sendDataToPayload(byte[] data, CommonCallbacks.CompletionCallback callback) {
        IDJIError error = connectedOrError();
        if (error == null) {
            synchronized (this) {
                sentData.add(data.clone());
            }
        }
        Completion.answer(callback, error);
    }

    private IDJIError connectedOrError() {
        return info.isConnected() ? null
                : new DJICommonError(ErrorType.PAYLOAD, "PAYLOAD_NOT_CONNECTED", "No payload on port " + port + ".");
    }

    /** Device side: a payload with this product name is put on the port. */
    public void attach(String productName) {
        report(new PayloadBasicInfo(true, productName));
    }

    /** Device side: the payload is taken off the port. */
    public void detach() {
        report(new PayloadBasicInfo(false, null));
    }

    /** Device side: the payload sends these bytes to the app. */
    public void receive(byte[] data) {
        for (PayloadDataListener listener : dataListeners) listener.onDataFromPayloadUpdate(data);
    }

    /** Device side: the bytes the app has sent to the payload, oldest first. */
    public synchronized List<byte[]> getSentData() {
        return new ArrayList<>(sentData);
    }

    synchronized void reset() {
        sentData.clear();
        detach();
    }

    private void report(PayloadBasicInfo newInfo) {
        info = newInfo;
        for (PayloadBasicInfoListener listener : infoListeners) listener.onPayloadBasicInfoUpdate(newInfo);
    }
}
