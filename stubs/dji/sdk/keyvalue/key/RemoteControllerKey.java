/* Stand-in for the DJI Mobile SDK v5: the remote controller keys the app reads, sets or performs. */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.remotecontroller.RemoteControllerType;

public final class RemoteControllerKey {
    private RemoteControllerKey() {
    }

    private static <T> DJIKeyInfo<T> key(String name) {
        return new DJIKeyInfo<>("RemoteController", name);
    }

    public static final DJIKeyInfo<Boolean> KeyConnection = key("Connection");
    public static final DJIKeyInfo<RemoteControllerType> KeyRemoteControllerType = key("RemoteControllerType");
    public static final DJIKeyInfo<String> KeySerialNumber = key("SerialNumber");
    /**
     * Typed Object in this stub, like the other Object keys of this holder, where the SDK gives
     * each key its own value class. So code built against the stub gets no type check on these
     * values.
     */
    public static final DJIKeyInfo<Object> KeyBatteryInfo = key("BatteryInfo");
    public static final DJIKeyInfo<Object> KeySecondBatteryInfo = key("SecondBatteryInfo");
    public static final DJIKeyInfo<Integer> KeyStickLeftVertical = key("StickLeftVertical");
    public static final DJIKeyInfo<Integer> KeyStickLeftHorizontal = key("StickLeftHorizontal");
    public static final DJIKeyInfo<Integer> KeyStickRightVertical = key("StickRightVertical");
    public static final DJIKeyInfo<Integer> KeyStickRightHorizontal = key("StickRightHorizontal");
    public static final DJIKeyInfo<Boolean> KeyShutterButtonDown = key("ShutterButtonDown");
    public static final DJIKeyInfo<Boolean> KeyRecordButtonDown = key("RecordButtonDown");
    public static final DJIKeyInfo<Boolean> KeyGoHomeButtonDown = key("GoHomeButtonDown");
    public static final DJIKeyInfo<Boolean> KeyPauseButtonDown = key("PauseButtonDown");
    public static final DJIKeyInfo<Boolean> KeyRCSwitchButtonDown = key("RCSwitchButtonDown");
    public static final DJIKeyInfo<Integer> KeyLeftDial = key("LeftDial");
    public static final DJIKeyInfo<Integer> KeyRightDial = key("RightDial");
    public static final DJIKeyInfo<Integer> KeyScrollWheel = key("ScrollWheel");
    public static final DJIKeyInfo<Object> KeyFiveDimensionPressedStatus = key("FiveDimensionPressedStatus");
    public static final DJIKeyInfo<Boolean> KeyCustomButton1Down = key("CustomButton1Down");
    public static final DJIKeyInfo<Boolean> KeyCustomButton2Down = key("CustomButton2Down");
    public static final DJIKeyInfo<Boolean> KeyCustomButton3Down = key("CustomButton3Down");
    public static final DJIKeyInfo<Object> KeyRcFirmwareInfo = key("RcFirmwareInfo");
    public static final DJIKeyInfo<Boolean> KeyMultiControlIsSupported = key("MultiControlIsSupported");
    public static final DJIKeyInfo<Object> KeyMultiControlChannel = key("MultiControlChannel");
    public static final DJIKeyInfo<Integer> KeyMultiControlOnlineRcCount = key("MultiControlOnlineRcCount");
    public static final DJIKeyInfo<Integer> KeyMultiControlOnlineAppCount = key("MultiControlOnlineAppCount");
    public static final DJIKeyInfo<Object> KeyMultiControlStatus = key("MultiControlStatus");
    public static final DJIKeyInfo<Object> KeyMultiControlFlightControlAuthorityOwner = key("MultiControlFlightControlAuthorityOwner");
    public static final DJIKeyInfo<Object> KeyMultiControlGimbalAuthorityOwner = key("MultiControlGimbalAuthorityOwner");
    public static final DJIKeyInfo<Object> KeyMultiControlFlightControlAuthorityLockStatus = key("MultiControlFlightControlAuthorityLockStatus");
    public static final DJIKeyInfo<Object> KeyMultiControlLostControlNotice = key("MultiControlLostControlNotice");
}
