/* Stand-in for the DJI Mobile SDK v5: connection states of an RTK base station. */
package dji.sdk.keyvalue.value.rtkbasestation;

public enum RTKStationConnetState {
    CONNECTED,
    DISCONNECTED,
}
