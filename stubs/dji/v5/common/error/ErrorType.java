/* Stand-in for the DJI Mobile SDK v5: the areas an error comes from. */
package dji.v5.common.error;

public enum ErrorType {
    COMMON,
    FLIGHT_CONTROLLER,
    WAYPOINT,
    RTK,
    PAYLOAD,
    LIVESTREAM,
}
