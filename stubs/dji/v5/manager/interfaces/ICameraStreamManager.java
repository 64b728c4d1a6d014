/* Stand-in for the DJI Mobile SDK v5: the cameras' video streams (available cameras, decoded
   frames, display surfaces). */
package dji.v5.manager.interfaces;

import android.view.Surface;
import dji.sdk.keyvalue.value.common.ComponentIndexType;
import java.util.List;
import java.util.Map;

public interface ICameraStreamManager {
    void addFrameListener(ComponentIndexType cameraIndex, FrameFormat format, CameraFrameListener listener);

    void removeFrameListener(CameraFrameListener listener);

    void addAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener);

    void removeAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener);

    void putCameraStreamSurface(ComponentIndexType cameraIndex, Surface surface, int width, int height, ScaleType scaleType);

    void removeCameraStreamSurface(Surface surface);

    interface CameraFrameListener {
        void onFrame(byte[] frameData, int offset, int length, int width, int height, FrameFormat format);
    }

    interface AvailableCameraUpdatedListener {
        void onAvailableCameraUpdated(List<ComponentIndexType> availableCameraList);

        void onCameraStreamEnableUpdate(Map<ComponentIndexType, Boolean> cameraStreamEnableMap);
    }

    /**
     * Only NV21 here; the SDK's enum also lists other formats, such as RGBA_8888.
     */
    enum FrameFormat {
        NV21,
    }

    /**
     * Only FIX_XY here; the SDK also offers CENTER_INSIDE and CENTER_CROP.
     */
    enum ScaleType {
        FIX_XY,
    }
}
