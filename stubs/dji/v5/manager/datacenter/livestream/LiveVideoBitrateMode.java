/* Stand-in for the DJI Mobile SDK v5: how the live stream's bitrate is chosen (exact set). */
package dji.v5.manager.datacenter.livestream;

public enum LiveVideoBitrateMode {
    AUTO,
    MANUAL,
    UNKNOWN,
}
