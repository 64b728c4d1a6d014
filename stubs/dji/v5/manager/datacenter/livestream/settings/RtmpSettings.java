/* Stand-in for the DJI Mobile SDK v5: the RTMP server a live stream goes to. */
package dji.v5.manager.datacenter.livestream.settings;

public class RtmpSettings {
    private final String url;

    private RtmpSettings(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public static class Builder {
        private String url;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public RtmpSettings build() {
            return new RtmpSettings(url);
        }
    }
}
