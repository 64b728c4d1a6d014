/* Stand-in for the DJI Mobile SDK v5: where and how the live stream is sent. */
package dji.v5.manager.datacenter.livestream;

import dji.v5.manager.datacenter.livestream.settings.RtmpSettings;

public class LiveStreamSettings {
    private final RtmpSettings rtmpSettings;

    private LiveStreamSettings(RtmpSettings rtmpSettings) {
        this.rtmpSettings = rtmpSettings;
    }

    public RtmpSettings getRtmpSettings() {
        return rtmpSettings;
    }

    public static class Builder {
        private RtmpSettings rtmpSettings;

        /** RTMP is the one type there is: the stream goes to the RTMP settings' URL. */
        public Builder setLiveStreamType(LiveStreamType liveStreamType) {
            return this;
        }

        public Builder setRtmpSettings(RtmpSettings rtmpSettings) {
            this.rtmpSettings = rtmpSettings;
            return this;
        }

        public LiveStreamSettings build() {
            return new LiveStreamSettings(rtmpSettings);
        }
    }
}
