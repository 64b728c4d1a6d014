/* Stand-in for the DJI Mobile SDK v5: what the aircraft does when the remote controller signal is lost (exact set). */
package dji.sdk.keyvalue.value.flightcontroller;

public enum FailsafeAction {
    HOVER,
    LANDING,
    GOHOME,
    UNKNOWN,
}
