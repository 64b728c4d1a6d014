/* Stand-in for the DJI Mobile SDK v5: the cameras' video streams. The available cameras are those
   whose CameraKey.KeyConnection is true at their component index. The stand-in has no video: no
   frame reaches a frame listener and no surface is drawn on. */
package dji.v5.manager.datacenter.camera;

import android.view.Surface;
import dji.sdk.keyvalue.key.CameraKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.value.common.ComponentIndexType;
import dji.v5.manager.ConnectedAircraft;
import dji.v5.manager.KeyManager;
import dji.v5.manager.interfaces.ICameraStreamManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraStreamManager implements ICameraStreamManager {
    private final List<AvailableCameraUpdatedListener> cameraListeners = new CopyOnWriteArrayList<>();

    public CameraStreamManager() {
        for (ComponentIndexType camera : ComponentIndexType.values()) {
            KeyManager.getInstance().listen(KeyTools.createKey(CameraKey.KeyConnection, camera.value()), this, (old, connected) -> changed());
        }
    }

    @Override
    public void addFrameListener(ComponentIndexType cameraIndex, FrameFormat format, CameraFrameListener listener) {
    }

    @Override
    public void removeFrameListener(CameraFrameListener listener) {
    }

    @Override
    public void addAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener) {
        cameraListeners.add(listener);
        report(listener, availableCameras());
    }

    @Override
    public void removeAvailableCameraUpdatedListener(AvailableCameraUpdatedListener listener) {
        cameraListeners.remove(listener);
    }

    @Override
    public void putCameraStreamSurface(ComponentIndexType cameraIndex, Surface surface, int width, int height, ScaleType scaleType) {
    }

    @Override
    public void removeCameraStreamSurface(Surface surface) {
    }

    private static List<ComponentIndexType> availableCameras() {
        List<ComponentIndexType> cameras = new ArrayList<>();
        for (ComponentIndexType camera : ComponentIndexType.values()) {
            if (Boolean.TRUE.equals(ConnectedAircraft.value(CameraKey.KeyConnection, camera.value()))) cameras.add(camera);
        }
        return cameras;
    }

    private void changed() {
        List<ComponentIndexType> cameras = availableCameras();
        for (AvailableCameraUpdatedListener listener : cameraListeners) report(listener, cameras);
    }

    private static void report(AvailableCameraUpdatedListener listener, List<ComponentIndexType> cameras) {
        Map<ComponentIndexType, Boolean> enabled = new LinkedHashMap<>();
        // Every available camera is reported with its stream enabled, a fixed true in this stub,
        // where the SDK reports the real enable state of each camera's stream.
        for (ComponentIndexType camera : cameras) enabled.put(camera, true);
        listener.onAvailableCameraUpdated(cameras);
        listener.onCameraStreamEnableUpdate(enabled);
    }
}
