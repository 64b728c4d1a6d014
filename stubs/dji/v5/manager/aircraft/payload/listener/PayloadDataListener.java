/* Stand-in for the DJI Mobile SDK v5: receives the bytes a payload sends. */
package dji.v5.manager.aircraft.payload.listener;

public interface PayloadDataListener {
    void onDataFromPayloadUpdate(byte[] data);
}
