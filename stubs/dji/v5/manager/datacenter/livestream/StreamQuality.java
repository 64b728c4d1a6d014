/* Stand-in for the DJI Mobile SDK v5: live stream resolutions (exact set). */
package dji.v5.manager.datacenter.livestream;

public enum StreamQuality {
    SD,
    HD,
    FULL_HD,
    ORIGINAL,
    UNKNOWN,
}
