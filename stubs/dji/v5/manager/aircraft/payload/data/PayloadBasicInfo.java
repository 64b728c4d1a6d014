/* Stand-in for the DJI Mobile SDK v5: whether a payload is on a port, and its product name. */
package dji.v5.manager.aircraft.payload.data;

public class PayloadBasicInfo {
    private final boolean connected;
    private final String payloadProductName;

    public PayloadBasicInfo(boolean connected, String payloadProductName) {
        this.connected = connected;
        this.payloadProductName = payloadProductName;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getPayloadProductName() {
        return payloadProductName;
    }

    @Override
    public String toString() {
        return "PayloadBasicInfo{connected=" + connected + ", payloadProductName=" + payloadProductName + "}";
    }
}
