/* Stand-in for the DJI Mobile SDK v5: receives the RTK module's state. */
package dji.v5.manager.aircraft.rtk;

public interface RTKSystemStateListener {
    void onUpdate(RTKSystemState state);
}
