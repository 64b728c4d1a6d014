/* Stand-in for the DJI Mobile SDK v5: the live stream. It keeps the settings, camera, quality and
   bitrate the calls set; a started stream (which needs an rtmp:// URL) reports, while it runs,
   30 fps with the set bitrate, or the quality's nominal one in AUTO mode. The stand-in sends
   no video. */
package dji.v5.manager.datacenter.livestream;

import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.ErrorType;
import dji.v5.manager.interfaces.ILiveStreamManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveStreamManager implements ILiveStreamManager {
    private static final int FPS = 30;

    private final List<LiveStreamStatusListener> listeners = new CopyOnWriteArrayList<>();
    private LiveStreamSettings settings;
    private boolean streaming;
    private ComponentIndexType cameraIndex;
    private StreamQuality quality;
    private LiveVideoBitrateMode bitrateMode;
    private int bitrate;

    public LiveStreamManager() {
        reset();
    }

    @Override
    public void addLiveStreamStatusListener(LiveStreamStatusListener listener) {
        listeners.add(listener);
        if (isStreaming()) listener.onLiveStreamStatusUpdate(status());
    }

    @Override
    public void removeLiveStreamStatusListener(LiveStreamStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void setLiveStreamSettings(LiveStreamSettings settings) {
        this.settings = settings;
    }

    @Override
    public void startStream(CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            String url = settings == null || settings.getRtmpSettings() == null ? null : settings.getRtmpSettings().getUrl();
            if (url == null || !url.startsWith("rtmp://")) {
                Completion.answer(callback, new DJICommonError(ErrorType.LIVESTREAM, "INVALID_PARAM", "No RTMP URL to stream to: " + url + "."));
                return;
            }
            streaming = true;
        }
        Completion.answer(callback, null);
        changed();
    }

    @Override
    public void stopStream(CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            streaming = false;
        }
        Completion.answer(callback, null);
    }

    @Override
    public synchronized boolean isStreaming() {
        return streaming;
    }

    @Override
    public synchronized ComponentIndexType getCameraIndex() {
        return cameraIndex;
    }

    @Override
    public synchronized void setCameraIndex(ComponentIndexType cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    @Override
    public synchronized StreamQuality getLiveStreamQuality() {
        return quality;
    }

    @Override
    public void setLiveStreamQuality(StreamQuality quality) {
        synchronized (this) {
            this.quality = quality;
        }
        changed();
    }

    @Override
    public synchronized LiveVideoBitrateMode getLiveVideoBitrateMode() {
        return bitrateMode;
    }

    @Override
    public void setLiveVideoBitrateMode(LiveVideoBitrateMode mode) {
        synchronized (this) {
            bitrateMode = mode;
        }
        changed();
    }

    @Override
    public synchronized int getLiveVideoBitrate() {
        return bitrate;
    }

    @Override
    public void setLiveVideoBitrate(int bitrate) {
        synchronized (this) {
            this.bitrate = bitrate;
        }
        changed();
    }

    /** Device side: the stream's settings as the aircraft connects (not streaming). */
    public void reset() {
        listeners.clear();
        synchronized (this) {
            settings = null;
            streaming = false;
            cameraIndex = ComponentIndexType.LEFT_OR_MAIN;
            quality = StreamQuality.HD;
            bitrateMode = LiveVideoBitrateMode.AUTO;
            bitrate = 0;
        }
    }

    private synchronized LiveStreamStatus status() {
        int kbps = bitrateMode == LiveVideoBitrateMode.MANUAL ? bitrate / 1000 : switch (quality) {
            case SD -> 1_000;
            case HD -> 2_000;
            case FULL_HD -> 4_000;
            case ORIGINAL, UNKNOWN -> 8_000;
        };
        // Packet loss and round trip are fixed at zero in this stub, where the SDK reports the
        // figures it measures on the running stream.
        return new LiveStreamStatus(true, FPS, kbps, 0f, 0);
    }

    /** The figures are reported while streaming. */
    private void changed() {
        if (!isStreaming()) return;
        LiveStreamStatus status = status();
        for (LiveStreamStatusListener listener : listeners) listener.onLiveStreamStatusUpdate(status);
    }
}
