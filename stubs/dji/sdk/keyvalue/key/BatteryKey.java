/* Stand-in for the DJI Mobile SDK v5: the battery (component index: battery slot) keys the app reads, sets or performs. */
package dji.sdk.keyvalue.key;

import java.util.List;

public final class BatteryKey {
    private BatteryKey() {
    }

    /**
     * Keys here carry only a component name and a key name. The SDK's keys also hold a value
     * converter and flags saying whether each can be read, set, listened to or performed.
     */
    private static <T> DJIKeyInfo<T> key(String name) {
        return new DJIKeyInfo<>("Battery", name);
    }

    public static final DJIKeyInfo<Boolean> KeyConnection = key("Connection");
    public static final DJIKeyInfo<Integer> KeyFullChargeCapacity = key("FullChargeCapacity");
    public static final DJIKeyInfo<Integer> KeyChargeRemaining = key("ChargeRemaining");
    public static final DJIKeyInfo<Integer> KeyChargeRemainingInPercent = key("ChargeRemainingInPercent");
    public static final DJIKeyInfo<Integer> KeyBatteryHighVoltageStorageTime = key("BatteryHighVoltageStorageTime");
    public static final DJIKeyInfo<Double> KeyBatteryTemperature = key("BatteryTemperature");
    public static final DJIKeyInfo<Integer> KeyVoltage = key("Voltage");
    public static final DJIKeyInfo<Integer> KeyCurrent = key("Current");
    public static final DJIKeyInfo<Integer> KeyNumberOfDischarges = key("NumberOfDischarges");
    public static final DJIKeyInfo<Integer> KeyNumberOfCells = key("NumberOfCells");
    public static final DJIKeyInfo<List<Integer>> KeyCellVoltages = key("CellVoltages");
    public static final DJIKeyInfo<Object> KeyBatteryManufacturedDate = key("BatteryManufacturedDate");
    public static final DJIKeyInfo<String> KeySerialNumber = key("SerialNumber");
    public static final DJIKeyInfo<String> KeyFirmwareVersion = key("FirmwareVersion");
    public static final DJIKeyInfo<Integer> KeyBatterySelfDischargeInDays = key("BatterySelfDischargeInDays");
}
