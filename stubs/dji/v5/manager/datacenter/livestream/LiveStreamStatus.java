/* Stand-in for the DJI Mobile SDK v5: live stream figures (video bitrate in kbit/s, packet loss
   in percent, round trip in ms). */
package dji.v5.manager.datacenter.livestream;

public class LiveStreamStatus {
    private final boolean streaming;
    private final int fps;
    private final int vbps;
    private final float packetLoss;
    private final int rtt;

    public LiveStreamStatus(boolean streaming, int fps, int vbps, float packetLoss, int rtt) {
        this.streaming = streaming;
        this.fps = fps;
        this.vbps = vbps;
        this.packetLoss = packetLoss;
        this.rtt = rtt;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getFps() {
        return fps;
    }

    public int getVbps() {
        return vbps;
    }

    public float getPacketLoss() {
        return packetLoss;
    }

    public int getRtt() {
        return rtt;
    }

    @Override
    public String toString() {
        return "LiveStreamStatus{streaming=" + streaming + ", fps=" + fps + ", vbps=" + vbps + ", packetLoss=" + packetLoss + ", rtt=" + rtt + "}";
    }
}
