/* Stand-in for the DJI Mobile SDK v5: live streaming of a camera to an RTMP server. */
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.datacenter.livestream.LiveStreamSettings;
import dji.v5.manager.datacenter.livestream.LiveStreamStatusListener;
import dji.v5.manager.datacenter.livestream.LiveVideoBitrateMode;
import dji.v5.manager.datacenter.livestream.StreamQuality;

public interface ILiveStreamManager {
    void addLiveStreamStatusListener(LiveStreamStatusListener listener);

    void removeLiveStreamStatusListener(LiveStreamStatusListener listener);

    void setLiveStreamSettings(LiveStreamSettings settings);

    void startStream(CommonCallbacks.CompletionCallback callback);

    void stopStream(CommonCallbacks.CompletionCallback callback);

    boolean isStreaming();

    ComponentIndexType getCameraIndex();

    void setCameraIndex(ComponentIndexType cameraIndex);

    StreamQuality getLiveStreamQuality();

    void setLiveStreamQuality(StreamQuality quality);

    LiveVideoBitrateMode getLiveVideoBitrateMode();

    void setLiveVideoBitrateMode(LiveVideoBitrateMode mode);

    /** In bits per second. */
    int getLiveVideoBitrate();

    void setLiveVideoBitrate(int bitrate);
}
