/* Stand-in for the DJI Mobile SDK v5: the aircraft's payload ports. */
package dji.v5.manager.aircraft.payload;

public enum PayloadIndexType {
    LEFT_OR_MAIN,
    RIGHT,
    UP,
}
