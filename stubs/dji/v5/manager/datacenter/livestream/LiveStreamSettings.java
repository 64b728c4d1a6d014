/* Stand-in for the DJI Mobile SDK v5: where and how the live stream is sent. */
package dji.v5.manager.datacenter.livestream;

import dji.v5.manager.datacenter.livestream.settings.RtmpSettings;

public class LiveStreamSettings {
    private final LiveStreamType liveStreamType;
    private final RtmpSettings rtmpSettings;

    private LiveStreamSettings(LiveStreamType liveStreamType, RtmpSettings rtmpSettings) {
        this.liveStreamType = liveStreamType;
        this.rtmpSettings = rtmpSettings;
    }

    public LiveStreamType getLiveStreamType() {
        return liveStreamType;
    }

    public RtmpSettings getRtmpSettings() {
        return rtmpSettings;
    }

    public static class Builder {
        private LiveStreamType liveStreamType;
        private RtmpSettings rtmpSettings;

        public Builder setLiveStreamType(LiveStreamType liveStreamType) {
            this.liveStreamType = liveStreamType;
            return this;
        }

        public Builder setRtmpSettings(RtmpSettings rtmpSettings) {
            this.rtmpSettings = rtmpSettings;
            return this;
        }

        public LiveStreamSettings build() {
            return new LiveStreamSettings(liveStreamType, rtmpSettings);
        }
    }
}
