/* Stand-in for the DJI Mobile SDK v5: the flight controller keys the app reads, sets or performs. */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.common.Attitude;
import dji.sdk.keyvalue.value.common.EmptyMsg;
import dji.sdk.keyvalue.value.common.IntValueConfig;
import dji.sdk.keyvalue.value.common.LocationCoordinate2D;
import dji.sdk.keyvalue.value.common.LocationCoordinate3D;
import dji.sdk.keyvalue.value.common.Velocity3D;
import dji.sdk.keyvalue.value.flightcontroller.FailsafeAction;
import dji.sdk.keyvalue.value.flightcontroller.FlightMode;
import dji.sdk.keyvalue.value.flightcontroller.GPSSignalLevel;
import dji.sdk.keyvalue.value.flightcontroller.LowBatteryRTHInfo;
import dji.sdk.keyvalue.value.flightcontroller.RemoteControllerFlightMode;

public final class FlightControllerKey {
    private FlightControllerKey() {
    }

    private static <T> DJIKeyInfo<T> key(String name) {
        return new DJIKeyInfo<>("FlightController", name);
    }

    private static DJIActionKeyInfo<EmptyMsg, EmptyMsg> action(String name) {
        return new DJIActionKeyInfo<>("FlightController", name);
    }

    public static final DJIKeyInfo<Boolean> KeyConnection = key("Connection");
    public static final DJIKeyInfo<String> KeySerialNumber = key("SerialNumber");
    public static final DJIKeyInfo<Boolean> KeyAreMotorsOn = key("AreMotorsOn");
    public static final DJIKeyInfo<Boolean> KeyIsFlying = key("IsFlying");
    public static final DJIKeyInfo<FlightMode> KeyFlightMode = key("FlightMode");
    public static final DJIKeyInfo<RemoteControllerFlightMode> KeyRemoteControllerFlightMode = key("RemoteControllerFlightMode");
    public static final DJIKeyInfo<Boolean> KeyMultipleFlightModeEnabled = key("MultipleFlightModeEnabled");
    public static final DJIKeyInfo<Integer> KeyFlightTimeInSeconds = key("FlightTimeInSeconds");
    public static final DJIKeyInfo<Integer> KeyAircraftTotalFlightDuration = key("AircraftTotalFlightDuration");
    public static final DJIKeyInfo<Double> KeyAircraftTotalFlightDistance = key("AircraftTotalFlightDistance");
    public static final DJIKeyInfo<Integer> KeyAircraftTotalFlightTimes = key("AircraftTotalFlightTimes");
    public static final DJIKeyInfo<LocationCoordinate3D> KeyAircraftLocation3D = key("AircraftLocation3D");
    public static final DJIKeyInfo<Attitude> KeyAircraftAttitude = key("AircraftAttitude");
    public static final DJIKeyInfo<Velocity3D> KeyAircraftVelocity = key("AircraftVelocity");
    public static final DJIKeyInfo<Double> KeyTakeoffLocationAltitude = key("TakeoffLocationAltitude");
    public static final DJIKeyInfo<Boolean> KeyIsLandingConfirmationNeeded = key("IsLandingConfirmationNeeded");
    public static final DJIKeyInfo<Integer> KeyFlightLogIndex = key("FlightLogIndex");
    public static final DJIKeyInfo<Integer> KeyGPSSatelliteCount = key("GPSSatelliteCount");
    public static final DJIKeyInfo<GPSSignalLevel> KeyGPSSignalLevel = key("GPSSignalLevel");
    /**
     * This key and the other keys typed Object here are typed with their own value classes in the
     * SDK. Here the generic type is only Object, so code built against this stub gets no check on
     * the type of value these keys carry.
     */
    public static final DJIKeyInfo<Object> KeyNavigationSatelliteSystemSource = key("NavigationSatelliteSystemSource");
    public static final DJIKeyInfo<Integer> KeyCompassCount = key("CompassCount");
    public static final DJIKeyInfo<Double> KeyCompassHeading = key("CompassHeading");
    public static final DJIKeyInfo<Boolean> KeyCompassHasError = key("CompassHasError");
    public static final DJIKeyInfo<Boolean> KeyIsCompassCalibrating = key("IsCompassCalibrating");
    public static final DJIKeyInfo<Object> KeyCompassCalibrationStatus = key("CompassCalibrationStatus");
    public static final DJIKeyInfo<Integer> KeyIMUCount = key("IMUCount");
    public static final DJIKeyInfo<Object> KeyIMUCalibrationInfo = key("IMUCalibrationInfo");
    public static final DJIKeyInfo<Integer> KeyUltrasonicHeight = key("UltrasonicHeight");
    public static final DJIKeyInfo<Object> KeyWindWarning = key("WindWarning");
    public static final DJIKeyInfo<Integer> KeyWindSpeed = key("WindSpeed");
    public static final DJIKeyInfo<Object> KeyWindDirection = key("WindDirection");
    public static final DJIKeyInfo<Boolean> KeyIsFailSafe = key("IsFailSafe");
    public static final DJIKeyInfo<FailsafeAction> KeyFailsafeAction = key("FailsafeAction");
    public static final DJIKeyInfo<Integer> KeyLowBatteryWarningThreshold = key("LowBatteryWarningThreshold");
    public static final DJIKeyInfo<Boolean> KeyIsLowBatteryWarning = key("IsLowBatteryWarning");
    public static final DJIKeyInfo<Integer> KeySeriousLowBatteryWarningThreshold = key("SeriousLowBatteryWarningThreshold");
    public static final DJIKeyInfo<Boolean> KeyIsSeriousLowBatteryWarning = key("IsSeriousLowBatteryWarning");
    public static final DJIKeyInfo<Boolean> KeyLowBatteryRTHEnabled = key("LowBatteryRTHEnabled");
    public static final DJIKeyInfo<LowBatteryRTHInfo> KeyLowBatteryRTHInfo = key("LowBatteryRTHInfo");
    public static final DJIKeyInfo<Object> KeyLEDsSettings = key("LEDsSettings");
    public static final DJIKeyInfo<Boolean> KeyESCBeepEnabled = key("ESCBeepEnabled");
    public static final DJIKeyInfo<Boolean> KeyCoordinatedTurnEnabled = key("CoordinatedTurnEnabled");
    public static final DJIKeyInfo<Boolean> KeyIsHomeLocationSet = key("IsHomeLocationSet");
    public static final DJIKeyInfo<LocationCoordinate2D> KeyHomeLocation = key("HomeLocation");
    public static final DJIKeyInfo<Integer> KeyGoHomeHeight = key("GoHomeHeight");
    public static final DJIKeyInfo<IntValueConfig> KeyGoHomeHeightRange = key("GoHomeHeightRange");
    public static final DJIKeyInfo<Object> KeyGoHomeStatus = key("GoHomeStatus");
    public static final DJIKeyInfo<Object> KeyGoHomeInfo = key("GoHomeInfo");
    public static final DJIKeyInfo<Integer> KeyHeightLimit = key("HeightLimit");
    public static final DJIKeyInfo<IntValueConfig> KeyHeightLimitRange = key("HeightLimitRange");
    public static final DJIKeyInfo<Boolean> KeyIsNearHeightLimit = key("IsNearHeightLimit");
    public static final DJIKeyInfo<Boolean> KeyDistanceLimitEnabled = key("DistanceLimitEnabled");
    public static final DJIKeyInfo<Integer> KeyDistanceLimit = key("DistanceLimit");
    public static final DJIKeyInfo<IntValueConfig> KeyDistanceLimitRange = key("DistanceLimitRange");
    public static final DJIKeyInfo<Boolean> KeyIsNearDistanceLimit = key("IsNearDistanceLimit");
    public static final DJIKeyInfo<Object> KeyMultiGimbalSyncStatus = key("MultiGimbalSyncStatus");
    public static final DJIKeyInfo<Object> KeyAccessLockerAllDeviceStatus = key("AccessLockerAllDeviceStatus");
    public static final DJIKeyInfo<Boolean> KeyAirSenseSystemSupported = key("AirSenseSystemSupported");
    public static final DJIKeyInfo<Object> KeyAirSenseSystemInformation = key("AirSenseSystemInformation");
    @Deprecated
    public static final DJIKeyInfo<Boolean> KeyIsSimulatorStarted = key("IsSimulatorStarted");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStartTakeoff = action("StartTakeoff");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStartAutoLanding = action("StartAutoLanding");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStopAutoLanding = action("StopAutoLanding");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStartGoHome = action("StartGoHome");
    public static final DJIActionKeyInfo<EmptyMsg, EmptyMsg> KeyStopGoHome = action("StopGoHome");
}
