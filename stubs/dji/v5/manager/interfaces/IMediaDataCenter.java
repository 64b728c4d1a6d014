/* Stand-in for the DJI Mobile SDK v5: access to the live stream and camera stream managers. */
package dji.v5.manager.interfaces;

public interface IMediaDataCenter {
    ILiveStreamManager getLiveStreamManager();

    ICameraStreamManager getCameraStreamManager();
}
