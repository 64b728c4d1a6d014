/* Stand-in for the DJI Mobile SDK v5: how serious a device status or health notice is (exact set). */
package dji.v5.manager.diagnostic;

public enum WarningLevel {
    NORMAL,
    NOTICE,
    CAUTION,
    WARNING,
    SERIOUS_WARNING,
    UNKNOWN,
}
