/* Stand-in for the DJI Mobile SDK v5: live stream protocols. */
package dji.v5.manager.datacenter.livestream;

public enum LiveStreamType {
    RTMP,
}
