/* Stand-in for the DJI Mobile SDK v5: the gimbal (component index: gimbal mount) keys the app reads, sets or performs. */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.Attitude;

public final class GimbalKey {
    private GimbalKey() {
    }

    private static <T> DJIKeyInfo<T> key(String name) {
        return new DJIKeyInfo<>("Gimbal", name);
    }

    public static final DJIKeyInfo<Boolean> KeyConnection = key("Connection");
    public static final DJIKeyInfo<Attitude> KeyGimbalAttitude = key("GimbalAttitude");
    public static final DJIKeyInfo<Double> KeyYawRelativeToAircraftHeading = key("YawRelativeToAircraftHeading");
    /**
     * Typed Object in this stub, where the SDK gives this key and the two calibration status keys
     * their own value classes, so their values go unchecked here.
     */
    public static final DJIKeyInfo<Object> KeyGimbalCMode = key("GimbalCMode");
    public static final DJIKeyInfo<Double> KeyFineTunePitchTotalDegree = key("FineTunePitchTotalDegree");
    public static final DJIKeyInfo<Double> KeyFineTuneYawTotalDegree = key("FineTuneYawTotalDegree");
    public static final DJIKeyInfo<Double> KeyFineTuneRollTotalDegree = key("FineTuneRollTotalDegree");
    public static final DJIKeyInfo<Object> KeyLightGimbalCalibrationStatus = key("LightGimbalCalibrationStatus");
    public static final DJIKeyInfo<Object> KeyGimbalCalibrationStatus = key("GimbalCalibrationStatus");
    public static final DJIKeyInfo<Boolean> KeyPitchRangeExtensionEnabled = key("PitchRangeExtensionEnabled");
    public static final DJIKeyInfo<Integer> KeyPitchControlMaxSpeed = key("PitchControlMaxSpeed");
    public static final DJIKeyInfo<Integer> KeyYawControlMaxSpeed = key("YawControlMaxSpeed");
    public static final DJIKeyInfo<Integer> KeyPitchSmoothingFactor = key("PitchSmoothingFactor");
    public static final DJIKeyInfo<Integer> KeyYawSmoothingFactor = key("YawSmoothingFactor");
    public static final DJIKeyInfo<Boolean> KeyGimbalVerticalShotEnabled = key("GimbalVerticalShotEnabled");
}
