/* Stand-in for the DJI Mobile SDK v5: reports a change of the device status. */
package dji.v5.manager.diagnostic;

public interface DJIDeviceStatusChangeListener {
    void onDeviceStatusUpdate(DJIDeviceStatus from, DJIDeviceStatus to);
}
