/* Stand-in for the DJI Mobile SDK v5: satellite systems. */
package dji.sdk.keyvalue.value.rtkmobilestation;

public enum GNSSType {
    GPS,
    GLONASS,
    GALILEO,
    BEIDOU,
    QZSS,
}
