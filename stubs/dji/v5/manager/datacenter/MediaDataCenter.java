/* Stand-in for the DJI Mobile SDK v5: the live stream and camera stream managers. */
package dji.v5.manager.datacenter;

import dji.v5.manager.datacenter.camera.CameraStreamManager;
import dji.v5.manager.datacenter.livestream.LiveStreamManager;
import dji.v5.manager.interfaces.ICameraStreamManager;
import dji.v5.manager.interfaces.ILiveStreamManager;
import dji.v5.manager.interfaces.IMediaDataCenter;

public class MediaDataCenter implements IMediaDataCenter {
    private static final MediaDataCenter INSTANCE = new MediaDataCenter();

    private final LiveStreamManager liveStreamManager = new LiveStreamManager();
    private final CameraStreamManager cameraStreamManager = new CameraStreamManager();

    public static MediaDataCenter getInstance() {
        return INSTANCE;
    }

    @Override
    public ILiveStreamManager getLiveStreamManager() {
        return liveStreamManager;
    }

    @Override
    public ICameraStreamManager getCameraStreamManager() {
        return cameraStreamManager;
    }

    /** Device side: the aircraft connects; the live stream is stopped. */
    public void reset() {
        liveStreamManager.reset();
    }
}
