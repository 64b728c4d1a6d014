/* Stand-in for the DJI Mobile SDK v5: receives the RTK location. */
package dji.v5.manager.aircraft.rtk;

public interface RTKLocationInfoListener {
    void onUpdate(RTKLocationInfo info);
}
