/* Stand-in for the DJI Mobile SDK v5: RTK positioning solutions (exact set). */
package dji.sdk.keyvalue.value.rtkmobilestation;

public enum RTKPositioningSolution {
    NONE,
    SINGLE_POINT,
    FLOAT,
    GNSS_ABOVE,
    FIXED_POINT,
    UNKNOWN,
}
