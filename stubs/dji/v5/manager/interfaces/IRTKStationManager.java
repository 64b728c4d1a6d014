/* Stand-in for the DJI Mobile SDK v5: the RTK base station manager (the app only obtains it). */
package dji.v5.manager.interfaces;

public interface IRTKStationManager {
}
