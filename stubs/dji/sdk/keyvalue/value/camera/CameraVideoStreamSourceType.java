/* Stand-in for the DJI Mobile SDK v5: camera lenses a video stream can come from (exactly the set the app matches). */
package dji.sdk.keyvalue.value.camera;

public enum CameraVideoStreamSourceType {
    UNKNOWN,
    WIDE_CAMERA,
    ZOOM_CAMERA,
    INFRARED_CAMERA,
    NDVI_CAMERA,
    DEFAULT_CAMERA,
    VISION_CAMERA,
    MS_G_CAMERA,
    MS_R_CAMERA,
    MS_RE_CAMERA,
    MS_NIR_CAMERA,
    POINT_CLOUD_CAMERA,
    RGB_CAMERA,
}
