/* Stand-in for the DJI Mobile SDK v5: coordinate systems of network RTK corrections. */
package dji.rtk;

public enum CoordinateSystem {
    WGS84,
}
