/* Stand-in for the DJI Mobile SDK v5: the device side, i.e. the aircraft the stand-in SDK drives.
   It is a DJI Matrice 350 RTK with a Zenmuse H20T camera, two batteries, an RTK module and an
   RC Plus remote controller, standing on the ground. connect() (run when the app registers) sets
   its whole initial state in one place; check() holds its rules for set values; perform() runs the
   flight actions, which change the keys they change in timed phases on the aircraft's clock. Tests
   change device values through KeyManager.getInstance().setValue(...). */
package dji.v5.manager;

import dji.sdk.keyvalue.key.AirLinkKey;
import dji.sdk.keyvalue.key.BatteryKey;
import dji.sdk.keyvalue.key.CameraKey;
import dji.sdk.keyvalue.key.DJIKey;
import dji.sdk.keyvalue.key.DJIKeyInfo;
import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.GimbalKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.key.ProductKey;
import dji.sdk.keyvalue.key.RemoteControllerKey;
import dji.sdk.keyvalue.key.RtkBaseStationKey;
import dji.sdk.keyvalue.value.camera.CameraType;
import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType;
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
import dji.sdk.keyvalue.value.product.ProductType;
import dji.sdk.keyvalue.value.remotecontroller.RemoteControllerType;
import dji.sdk.keyvalue.value.rtkbasestation.RTKReferenceStationSource;
import dji.sdk.keyvalue.value.rtkbasestation.RTKServiceState;
import dji.sdk.keyvalue.value.rtkbasestation.RTKStationConnetState;
import dji.sdk.keyvalue.value.rtkmobilestation.GNSSType;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.ErrorType;
import dji.v5.common.error.IDJIError;
import dji.v5.manager.aircraft.payload.PayloadCenter;
import dji.v5.manager.aircraft.perception.PerceptionManager;
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType;
import dji.v5.manager.aircraft.rtk.RTKCenter;
import dji.v5.manager.aircraft.rtk.RTKReceiverInfo;
import dji.v5.manager.aircraft.rtk.RTKSatelliteInfo;
import dji.v5.manager.aircraft.virtualstick.VirtualStickManager;
import dji.v5.manager.aircraft.waypoint3.WaypointMissionManager;
import dji.v5.manager.datacenter.MediaDataCenter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ConnectedAircraft {
    static final ProductType PRODUCT = ProductType.M350_RTK;
    /** Durations of the flight phases, in milliseconds. */
    private static final long TAKEOFF_MS = 1000, LANDING_MS = 2000, GO_HOME_MS = 2000;
    /** Height above the takeoff point at which a takeoff ends, in metres. */
    private static final double TAKEOFF_ALTITUDE = 1.2;

    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "dji-stand-in-aircraft");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<DJIKeyInfo<?>, DJIKeyInfo<IntValueConfig>> RANGES = Map.of(
            FlightControllerKey.KeyDistanceLimit, FlightControllerKey.KeyDistanceLimitRange,
            FlightControllerKey.KeyGoHomeHeight, FlightControllerKey.KeyGoHomeHeightRange,
            FlightControllerKey.KeyHeightLimit, FlightControllerKey.KeyHeightLimitRange);
    private static ScheduledFuture<?> phase;

    static {
        // The battery warnings follow the lower battery and the thresholds.
        CommonCallbacks.KeyListener<Integer> recheck = (old, value) -> updateBatteryWarnings();
        KeyManager keyManager = KeyManager.getInstance();
        for (int index = 0; index < 2; index++) {
            keyManager.listen(KeyTools.createKey(BatteryKey.KeyChargeRemainingInPercent, index), ConnectedAircraft.class, recheck);
        }
        keyManager.listen(KeyTools.createKey(FlightControllerKey.KeyLowBatteryWarningThreshold), ConnectedAircraft.class, recheck);
        keyManager.listen(KeyTools.createKey(FlightControllerKey.KeySeriousLowBatteryWarningThreshold), ConnectedAircraft.class, recheck);
    }

    private ConnectedAircraft() {
    }

    /** The aircraft and its remote controller connect: every device value gets its initial state. */
    @SuppressWarnings("deprecation")
    static synchronized void connect() {
        cancelPhase();
        KeyManager.getInstance().clear();
        double latitude = 46.775536, longitude = 8.344837;

        set(RemoteControllerKey.KeySerialNumber, "STANDIN-RC-0001");
        set(RemoteControllerKey.KeyRemoteControllerType, RemoteControllerType.DJI_RC_PLUS);
        set(RemoteControllerKey.KeyConnection, true);
        set(ProductKey.KeyProductType, PRODUCT);
        set(AirLinkKey.KeyConnection, true);
        set(AirLinkKey.KeySignalQuality, 100);

        set(FlightControllerKey.KeySerialNumber, "STANDIN-FC-0001");
        set(FlightControllerKey.KeyAreMotorsOn, false);
        set(FlightControllerKey.KeyIsFlying, false);
        set(FlightControllerKey.KeyFlightMode, FlightMode.GPS_NORMAL);
        set(FlightControllerKey.KeyRemoteControllerFlightMode, RemoteControllerFlightMode.P);
        set(FlightControllerKey.KeyFlightTimeInSeconds, 0);
        set(FlightControllerKey.KeyIsSimulatorStarted, false);
        set(FlightControllerKey.KeyAircraftLocation3D, new LocationCoordinate3D(latitude, longitude, 0.0));
        set(FlightControllerKey.KeyTakeoffLocationAltitude, 1837.0);
        set(FlightControllerKey.KeyAircraftAttitude, new Attitude(0.0, 0.0, 0.0));
        set(FlightControllerKey.KeyCompassHeading, 0.0);
        set(FlightControllerKey.KeyAircraftVelocity, new Velocity3D(0.0, 0.0, 0.0));
        set(FlightControllerKey.KeyHomeLocation, new LocationCoordinate2D(latitude, longitude));
        set(FlightControllerKey.KeyIsHomeLocationSet, true);
        set(FlightControllerKey.KeyGPSSatelliteCount, 18);
        set(FlightControllerKey.KeyGPSSignalLevel, GPSSignalLevel.LEVEL_5);
        set(FlightControllerKey.KeyWindSpeed, 0);
        set(FlightControllerKey.KeyLowBatteryWarningThreshold, 25);
        set(FlightControllerKey.KeySeriousLowBatteryWarningThreshold, 10);
        set(FlightControllerKey.KeyLowBatteryRTHEnabled, true);
        set(FlightControllerKey.KeyLowBatteryRTHInfo, new LowBatteryRTHInfo(1500, 15, 8));
        set(FlightControllerKey.KeyFailsafeAction, FailsafeAction.GOHOME);
        set(FlightControllerKey.KeyDistanceLimitRange, new IntValueConfig(15, 8000));
        set(FlightControllerKey.KeyDistanceLimit, 5000);
        set(FlightControllerKey.KeyDistanceLimitEnabled, false);
        set(FlightControllerKey.KeyGoHomeHeightRange, new IntValueConfig(20, 1500));
        set(FlightControllerKey.KeyGoHomeHeight, 100);
        set(FlightControllerKey.KeyHeightLimitRange, new IntValueConfig(20, 1500));
        set(FlightControllerKey.KeyHeightLimit, 500);

        for (int index = 0; index < 2; index++) {
            set(BatteryKey.KeyConnection, index, true);
            set(BatteryKey.KeyChargeRemainingInPercent, index, 95);
            set(BatteryKey.KeyVoltage, index, 52_200);
            set(BatteryKey.KeyCurrent, index, -1_200);
            set(BatteryKey.KeyBatteryTemperature, index, 24.5);
            set(BatteryKey.KeyNumberOfDischarges, index, 42);
        }
        set(CameraKey.KeyConnection, true);
        set(CameraKey.KeyCameraType, CameraType.ZENMUSE_H20T);
        set(CameraKey.KeyCameraVideoStreamSourceRange, List.of(CameraVideoStreamSourceType.WIDE_CAMERA,
                CameraVideoStreamSourceType.ZOOM_CAMERA, CameraVideoStreamSourceType.INFRARED_CAMERA));
        set(CameraKey.KeyCameraVideoStreamSource, CameraVideoStreamSourceType.WIDE_CAMERA);
        set(CameraKey.KeyIsRecording, false);
        set(CameraKey.KeyRecordingTime, 0);
        set(CameraKey.KeyIsShootingPhoto, false);
        set(GimbalKey.KeyConnection, true);
        set(GimbalKey.KeyGimbalAttitude, new Attitude(0.0, 0.0, 0.0));

        set(RtkBaseStationKey.KeyRTKReferenceStationSource, RTKReferenceStationSource.NONE);
        set(RtkBaseStationKey.KeyRTKCustomNetworkServiceState, RTKServiceState.DISABLED);
        set(RtkBaseStationKey.KeyRTKBaseStationConnectState, RTKStationConnetState.DISCONNECTED);
        List<RTKReceiverInfo> receiver = List.of(new RTKReceiverInfo(GNSSType.GPS, 12),
                new RTKReceiverInfo(GNSSType.GLONASS, 8), new RTKReceiverInfo(GNSSType.GALILEO, 9),
                new RTKReceiverInfo(GNSSType.BEIDOU, 11));
        RTKCenter.getInstance().reset(true, new RTKSatelliteInfo(receiver, receiver, receiver));

        PerceptionManager.getInstance().reset(ObstacleAvoidanceType.BRAKE, true, 10.0, 5.0, true, 5.0, 2.0, true, 3.0, 0.8);
        VirtualStickManager.getInstance().reset();
        WaypointMissionManager.getInstance().reset();
        MediaDataCenter.getInstance().reset();
        PayloadCenter.getInstance().reset();
        // Last, so that whoever reacts to the connection finds the aircraft's state complete.
        set(ProductKey.KeyConnection, true);
        set(FlightControllerKey.KeyConnection, true);
    }

    /** The aircraft's rules for set values: a limit stays within its range key, the serious low
        battery threshold stays below the low one, a camera streams only from one of its lenses. */
    static IDJIError check(DJIKey<?> key, Object value) {
        Object info = key.getKeyInfo();
        if (info == CameraKey.KeyCameraVideoStreamSource) {
            List<CameraVideoStreamSourceType> lenses = value(CameraKey.KeyCameraVideoStreamSourceRange, key.getComponentIndex());
            return lenses == null || lenses.contains(value) ? null : outOfRange(key, value, lenses.toString());
        }
        if (!(value instanceof Integer number)) return null;
        Integer min = null, max = null;
        DJIKeyInfo<IntValueConfig> rangeInfo = RANGES.get(info);
        if (rangeInfo != null) {
            IntValueConfig range = value(rangeInfo);
            if (range != null) {
                min = range.getMin();
                max = range.getMax();
            }
        } else if (info == FlightControllerKey.KeyLowBatteryWarningThreshold) {
            Integer serious = value(FlightControllerKey.KeySeriousLowBatteryWarningThreshold);
            min = serious == null ? 0 : serious + 1;
            max = 100;
        } else if (info == FlightControllerKey.KeySeriousLowBatteryWarningThreshold) {
            Integer low = value(FlightControllerKey.KeyLowBatteryWarningThreshold);
            min = 0;
            max = low == null ? 100 : low - 1;
        }
        return min == null || number >= min && number <= max ? null : outOfRange(key, value, min + ".." + max);
    }

    private static IDJIError outOfRange(DJIKey<?> key, Object value, String allowed) {
        return new DJICommonError(ErrorType.FLIGHT_CONTROLLER, "PARAM_OUT_OF_RANGE", key + " must be within " + allowed + ", not " + value + ".");
    }

    @SuppressWarnings("unchecked")
    static <P, R> void perform(DJIKey.ActionKey<P, R> key, CommonCallbacks.CompletionCallbackWithParam<R> callback) {
        Object info = key.getKeyInfo();
        IDJIError error;
        synchronized (ConnectedAircraft.class) {
            if (!isTrue(FlightControllerKey.KeyConnection)) {
                error = new DJICommonError(ErrorType.FLIGHT_CONTROLLER, "NOT_CONNECTED", "The aircraft is not connected.");
            } else if (info == FlightControllerKey.KeyStartTakeoff) {
                error = takeOff();
            } else if (info == FlightControllerKey.KeyStartAutoLanding) {
                error = startLanding();
            } else if (info == FlightControllerKey.KeyStopAutoLanding) {
                error = stop(FlightMode.AUTO_LANDING);
            } else if (info == FlightControllerKey.KeyStartGoHome) {
                error = startGoHome();
            } else if (info == FlightControllerKey.KeyStopGoHome) {
                error = stop(FlightMode.GO_HOME);
            } else {
                error = new DJICommonError(ErrorType.COMMON, "NOT_SUPPORTED", key + " is not supported.");
            }
        }
        Completion.answer(callback, (R) new EmptyMsg(), error);
    }

    private static IDJIError takeOff() {
        if (isTrue(FlightControllerKey.KeyAreMotorsOn)) return refused("The motors are already on.");
        LocationCoordinate3D start = value(FlightControllerKey.KeyAircraftLocation3D);
        set(FlightControllerKey.KeyHomeLocation, new LocationCoordinate2D(start.getLatitude(), start.getLongitude()));
        set(FlightControllerKey.KeyAreMotorsOn, true);
        set(FlightControllerKey.KeyIsFlying, true);
        set(FlightControllerKey.KeyFlightMode, FlightMode.AUTO_TAKE_OFF);
        // After one second the location jumps straight to 1.2 m and the velocity stays zero
        // throughout; a real aircraft's location and velocity change gradually as it climbs.
        next(TAKEOFF_MS, FlightMode.AUTO_TAKE_OFF, () -> {
            moveTo(start.getLatitude(), start.getLongitude(), TAKEOFF_ALTITUDE);
            set(FlightControllerKey.KeyFlightMode, FlightMode.GPS_NORMAL);
        });
        return null;
    }

    private static IDJIError startLanding() {
        if (!isTrue(FlightControllerKey.KeyIsFlying)) return refused("The aircraft is not flying.");
        set(FlightControllerKey.KeyFlightMode, FlightMode.AUTO_LANDING);
        // The landing ends after a fixed two seconds at any altitude, and the location drops to
        // zero in one step; a real aircraft's landing lasts as long as its descent, and its
        // reported altitude falls gradually.
        next(LANDING_MS, FlightMode.AUTO_LANDING, ConnectedAircraft::touchDown);
        return null;
    }

    private static IDJIError startGoHome() {
        if (!isTrue(FlightControllerKey.KeyIsFlying)) return refused("The aircraft is not flying.");
        set(FlightControllerKey.KeyFlightMode, FlightMode.GO_HOME);
        // After a fixed two seconds the aircraft jumps to the home point at its current altitude
        // and then lands, and KeyGoHomeHeight plays no part; a real aircraft first climbs to its
        // go-home height when it is lower, then flies the distance home.
        next(GO_HOME_MS, FlightMode.GO_HOME, () -> {
            LocationCoordinate2D home = value(FlightControllerKey.KeyHomeLocation);
            moveTo(home.getLatitude(), home.getLongitude(), value(FlightControllerKey.KeyAircraftLocation3D).getAltitude());
            startLanding();
        });
        return null;
    }

    /** Stops a landing or a return to home: the aircraft hovers. */
    private static IDJIError stop(FlightMode mode) {
        if (value(FlightControllerKey.KeyFlightMode) != mode) return refused("The aircraft is not in " + mode + ".");
        cancelPhase();
        set(FlightControllerKey.KeyFlightMode, FlightMode.GPS_NORMAL);
        return null;
    }

    private static void touchDown() {
        LocationCoordinate3D at = value(FlightControllerKey.KeyAircraftLocation3D);
        moveTo(at.getLatitude(), at.getLongitude(), 0.0);
        set(FlightControllerKey.KeyIsFlying, false);
        set(FlightControllerKey.KeyAreMotorsOn, false);
        set(FlightControllerKey.KeyFlightMode, FlightMode.GPS_NORMAL);
    }

    /** Runs the end of a phase after delayMs, unless the flight mode has left the phase's mode. */
    private static void next(long delayMs, FlightMode mode, Runnable end) {
        cancelPhase();
        phase = CLOCK.schedule(() -> {
            synchronized (ConnectedAircraft.class) {
                if (value(FlightControllerKey.KeyFlightMode) == mode) end.run();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static void cancelPhase() {
        if (phase != null) phase.cancel(false);
        phase = null;
    }

    private static void updateBatteryWarnings() {
        Integer lowest = null;
        for (int index = 0; index < 2; index++) {
            Integer percent = value(BatteryKey.KeyChargeRemainingInPercent, index);
            if (percent != null && (lowest == null || percent < lowest)) lowest = percent;
        }
        Integer low = value(FlightControllerKey.KeyLowBatteryWarningThreshold);
        Integer serious = value(FlightControllerKey.KeySeriousLowBatteryWarningThreshold);
        set(FlightControllerKey.KeyIsLowBatteryWarning, lowest != null && low != null && lowest <= low);
        set(FlightControllerKey.KeyIsSeriousLowBatteryWarning, lowest != null && serious != null && lowest <= serious);
    }

    private static IDJIError refused(String description) {
        return new DJICommonError(ErrorType.FLIGHT_CONTROLLER, "CANT_EXECUTE_IN_CURRENT_STATUS", description);
    }

    /** Schedules a task on the aircraft's clock (one thread for all device events). */
    public static ScheduledFuture<?> later(long delayMs, Runnable task) {
        return CLOCK.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Moves the aircraft (altitude in metres above the takeoff point). */
    public static void moveTo(double latitude, double longitude, double altitude) {
        set(FlightControllerKey.KeyAircraftLocation3D, new LocationCoordinate3D(latitude, longitude, altitude));
    }

    public static <T> T value(DJIKeyInfo<T> info) {
        return value(info, 0);
    }

    public static <T> T value(DJIKeyInfo<T> info, int index) {
        return KeyManager.getInstance().getValue(KeyTools.createKey(info, index));
    }

    /** Whether the flag is set (a key without a value is not). */
    public static boolean isTrue(DJIKeyInfo<Boolean> info) {
        return Boolean.TRUE.equals(value(info));
    }

    public static <T> void set(DJIKeyInfo<T> info, T value) {
        set(info, 0, value);
    }

    public static <T> void set(DJIKeyInfo<T> info, int index, T value) {
        KeyManager.getInstance().store(KeyTools.createKey(info, index), value);
    }
}
