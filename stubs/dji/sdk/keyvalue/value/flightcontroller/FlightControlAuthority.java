/* Stand-in for the DJI Mobile SDK v5: who holds flight control. */
package dji.sdk.keyvalue.value.flightcontroller;

public enum FlightControlAuthority {
    RC,
    MSDK,
}
