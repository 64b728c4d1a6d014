/* Stand-in for the DJI Mobile SDK v5: positions of the remote controller's flight mode switch (exact set). */
package dji.sdk.keyvalue.value.flightcontroller;

public enum RemoteControllerFlightMode {
    F,
    A,
    P,
    S,
    G,
    M,
    T,
    UNKNOWN,
}
