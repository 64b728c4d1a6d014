/* Stand-in for the DJI Mobile SDK v5: why flight control changed hands. */
package dji.sdk.keyvalue.value.flightcontroller;

public enum FlightControlAuthorityChangeReason {
    MSDK_REQUEST,
}
