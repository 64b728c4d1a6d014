/* Stand-in for the DJI Mobile SDK v5: the camera keys the app reads, sets or performs. */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.camera.CameraType;
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType;
import java.util.List;

public final class CameraKey {
    private CameraKey() {
    }

    /**
     * Keys here carry only a component name and a key name. The SDK builds each from numeric
     * component types with a value converter and get, set, listen and action flags, so this stub
     * cannot tell which operations a key allows.
     */
    private static <T> DJIKeyInfo<T> key(String name) {
        return new DJIKeyInfo<>("Camera", name);
    }

    public static final DJIKeyInfo<Boolean> KeyConnection = key("Connection");
    public static final DJIKeyInfo<CameraType> KeyCameraType = key("CameraType");
    public static final DJIKeyInfo<Object> KeyCameraModeRange = key("CameraModeRange");
    /**
     * The stub types many keys as Object where the SDK gives value classes. For example,
     * KeyCameraMode yields a CameraMode, KeyExposureMode a CameraExposureMode, KeyISO a CameraISO
     * and KeyShutterSpeed a CameraShutterSpeed.
     */
    public static final DJIKeyInfo<Object> KeyCameraMode = key("CameraMode");
    public static final DJIKeyInfo<Boolean> KeyIsShootingPhoto = key("IsShootingPhoto");
    public static final DJIKeyInfo<Object> KeyCaptureCameraStreamSettings = key("CaptureCameraStreamSettings");
    public static final DJIKeyInfo<Object> KeyPhotoFileFormatRange = key("PhotoFileFormatRange");
    public static final DJIKeyInfo<Object> KeyPhotoFileFormat = key("PhotoFileFormat");
    public static final DJIKeyInfo<Object> KeyPhotoCSize = key("PhotoCSize");
    public static final DJIKeyInfo<Object> KeyPhotoIntervalShootSettings = key("PhotoIntervalShootSettings");
    public static final DJIKeyInfo<Integer> KeyPhotoIntervalCountdown = key("PhotoIntervalCountdown");
    public static final DJIKeyInfo<Object> KeySuperResolutionInfo = key("SuperResolutionInfo");
    public static final DJIKeyInfo<Object> KeyPhotoPanoramaMode = key("PhotoPanoramaMode");
    public static final DJIKeyInfo<Boolean> KeyIsShootingPhotoPanorama = key("IsShootingPhotoPanorama");
    public static final DJIKeyInfo<Object> KeyPhotoPanoramaProgress = key("PhotoPanoramaProgress");
    public static final DJIKeyInfo<Boolean> KeyIsRecording = key("IsRecording");
    public static final DJIKeyInfo<Integer> KeyRecordingTime = key("RecordingTime");
    public static final DJIKeyInfo<Object> KeyVideoRecordPlan = key("VideoRecordPlan");
    public static final DJIKeyInfo<Integer> KeyVideoPreRecordDuration = key("VideoPreRecordDuration");
    public static final DJIKeyInfo<Object> KeyVideoRecordingStatus = key("VideoRecordingStatus");
    public static final DJIKeyInfo<Object> KeyRecordCameraStreamSettings = key("RecordCameraStreamSettings");
    public static final DJIKeyInfo<Object> KeyVideoFileFormatRange = key("VideoFileFormatRange");
    public static final DJIKeyInfo<Object> KeyVideoFileFormat = key("VideoFileFormat");
    public static final DJIKeyInfo<Object> KeyVideoBitrateMode = key("VideoBitrateMode");
    public static final DJIKeyInfo<Object> KeyVideoMimeType = key("VideoMimeType");
    public static final DJIKeyInfo<Object> KeyNewlyGeneratedMediaFile = key("NewlyGeneratedMediaFile");
    public static final DJIKeyInfo<Object> KeyCameraStorageInfos = key("CameraStorageInfos");
    public static final DJIKeyInfo<Boolean> KeyCameraVideoCaptionEnabled = key("CameraVideoCaptionEnabled");
    public static final DJIKeyInfo<Object> KeyCameraWatermarkSettings = key("CameraWatermarkSettings");
    public static final DJIKeyInfo<Object> KeyWatermarkDisplayContentSettings = key("WatermarkDisplayContentSettings");
    public static final DJIKeyInfo<Object> KeyWatermarkUserCustomInfo = key("WatermarkUserCustomInfo");
    public static final DJIKeyInfo<Boolean> KeyLockGimbalDuringShootPhotoEnabled = key("LockGimbalDuringShootPhotoEnabled");
    public static final DJIKeyInfo<Object> KeyAutoTurnOffLEDMode = key("AutoTurnOffLEDMode");
    public static final DJIKeyInfo<Object> KeyLaserWorkMode = key("LaserWorkMode");
    public static final DJIKeyInfo<Boolean> KeyLaserMeasureEnabled = key("LaserMeasureEnabled");
    public static final DJIKeyInfo<Object> KeyLaserMeasureInformation = key("LaserMeasureInformation");
    public static final DJIKeyInfo<Object> KeyInfinityCalibrationState = key("InfinityCalibrationState");
    public static final DJIKeyInfo<Object> KeyInfinityCalibrationResult = key("InfinityCalibrationResult");
    public static final DJIKeyInfo<Object> KeyLensCalibratedInfinityValue = key("LensCalibratedInfinityValue");
    public static final DJIKeyInfo<Object> KeyAntiFlicker = key("AntiFlicker");
    public static final DJIKeyInfo<Object> KeyCameraWhiteBalanceRange = key("CameraWhiteBalanceRange");
    public static final DJIKeyInfo<Object> KeyWhiteBalance = key("WhiteBalance");
    public static final DJIKeyInfo<Object> KeyCameraNightSceneMode = key("CameraNightSceneMode");
    public static final DJIKeyInfo<Object> KeyCameraDenoiseLevel = key("CameraDenoiseLevel");
    public static final DJIKeyInfo<Boolean> KeyLaserFillLightEnabled = key("LaserFillLightEnabled");
    public static final DJIKeyInfo<Boolean> KeyIRCutEnabled = key("IRCutEnabled");
    public static final DJIKeyInfo<Object> KeyDehazeMode = key("DehazeMode");
    public static final DJIKeyInfo<Object> KeyDehazeLevel = key("DehazeLevel");
    public static final DJIKeyInfo<List<CameraVideoStreamSourceType>> KeyCameraVideoStreamSourceRange = key("CameraVideoStreamSourceRange");
    public static final DJIKeyInfo<CameraVideoStreamSourceType> KeyCameraVideoStreamSource = key("CameraVideoStreamSource");
    public static final DJIKeyInfo<Object> KeyExposureModeRange = key("ExposureModeRange");
    public static final DJIKeyInfo<Object> KeyExposureMode = key("ExposureMode");
    public static final DJIKeyInfo<Object> KeyExposureCompensationRange = key("ExposureCompensationRange");
    public static final DJIKeyInfo<Object> KeyExposureCompensation = key("ExposureCompensation");
    public static final DJIKeyInfo<Boolean> KeyAELockEnabled = key("AELockEnabled");
    public static final DJIKeyInfo<Object> KeyCameraMeteringMode = key("CameraMeteringMode");
    public static final DJIKeyInfo<Object> KeySpotMeteringPoint = key("SpotMeteringPoint");
    public static final DJIKeyInfo<Object> KeyRegionMeteringArea = key("RegionMeteringArea");
    public static final DJIKeyInfo<Object> KeyISORange = key("ISORange");
    public static final DJIKeyInfo<Object> KeyISO = key("ISO");
    public static final DJIKeyInfo<Object> KeyShutterSpeedRange = key("ShutterSpeedRange");
    public static final DJIKeyInfo<Object> KeyShutterSpeed = key("ShutterSpeed");
}
