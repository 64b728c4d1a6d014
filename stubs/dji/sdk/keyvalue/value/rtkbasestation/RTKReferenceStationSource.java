/* Stand-in for the DJI Mobile SDK v5: sources of RTK corrections (exact set). */
package dji.sdk.keyvalue.value.rtkbasestation;

public enum RTKReferenceStationSource {
    UNKNOWN,
    NONE,
    BASE_STATION,
    NTRIP_NETWORK_SERVICE,
    CUSTOM_NETWORK_SERVICE,
    QX_NETWORK_SERVICE,
    DRONE_RTK,
    DPS,
    DOCK_BASE,
    RELAY,
    RSV_RTK_SERVICE3,
}
