/* Stand-in for the DJI Mobile SDK v5: the overall device status with its text and warning level
   (exactly the set the app matches). */
package dji.v5.manager.diagnostic;

public enum DJIDeviceStatus {
    AIRCRAFT_DISCONNECT(WarningLevel.SERIOUS_WARNING, "Aircraft disconnected"),
    AIR_SENSE_WARNING_LEVEL_4(WarningLevel.SERIOUS_WARNING, "Manned aircraft nearby, descend at once"),
    ATTI_STATE(WarningLevel.WARNING, "Attitude mode"),
    ATTI_STATE_IN_THE_AIR(WarningLevel.WARNING, "Attitude mode in flight, fly with care"),
    BACK_VISION_CALI(WarningLevel.CAUTION, "Rear vision sensors need calibration"),
    BATTERY_BROKEN(WarningLevel.SERIOUS_WARNING, "Battery damaged"),
    BATTERY_CONN_EXCEPTION(WarningLevel.SERIOUS_WARNING, "Battery connection error"),
    BATTERY_EXCEPTION(WarningLevel.SERIOUS_WARNING, "Battery error"),
    BATTERY_LOW_TEMP(WarningLevel.WARNING, "Battery temperature too low"),
    BATTERY_OVER_CURRENT(WarningLevel.WARNING, "Battery over current"),
    BATTERY_OVER_TEMP(WarningLevel.WARNING, "Battery temperature too high"),
    BATTERY_SELF_RELEASE(WarningLevel.CAUTION, "Battery self-discharging"),
    CANT_TAKEOFF(WarningLevel.SERIOUS_WARNING, "Cannot take off"),
    CANT_TAKEOFF_HMS(WarningLevel.SERIOUS_WARNING, "Cannot take off, check the health notices"),
    CANT_TAKEOFF_NOVICE(WarningLevel.SERIOUS_WARNING, "Cannot take off in beginner mode"),
    CHLSTATUS_POOR(WarningLevel.WARNING, "Weak image transmission signal"),
    COMPASS_DISTURB(WarningLevel.WARNING, "Compass interference"),
    COMPASS_ERROR(WarningLevel.SERIOUS_WARNING, "Compass error"),
    DEVICE_LOCK(WarningLevel.SERIOUS_WARNING, "Aircraft locked"),
    DOWN_VISION_CALI(WarningLevel.CAUTION, "Downward vision sensors need calibration"),
    ESC_ERROR(WarningLevel.SERIOUS_WARNING, "ESC error"),
    ESC_ERROR_SKY(WarningLevel.SERIOUS_WARNING, "ESC error in flight, land at once"),
    FAILSAFE(WarningLevel.SERIOUS_WARNING, "Remote controller signal lost"),
    FAILSAFE_GOHOME(WarningLevel.WARNING, "Signal lost, returning to home"),
    FRONT_VISION_CALI(WarningLevel.CAUTION, "Forward vision sensors need calibration"),
    GALE_WARNING(WarningLevel.WARNING, "Strong wind, fly with care"),
    GIMBAL_END_POINT_OVERLOAD(WarningLevel.WARNING, "Gimbal motor overloaded"),
    GIMBAL_END_POINT_STUCK(WarningLevel.WARNING, "Gimbal motor stuck"),
    GIMBAL_STUCK(WarningLevel.WARNING, "Gimbal stuck"),
    GIMBAL_VIBRATION(WarningLevel.CAUTION, "Gimbal vibrating"),
    GOHOME(WarningLevel.NOTICE, "Returning to home"),
    GOHOME_FAILED(WarningLevel.WARNING, "Return to home failed"),
    IMU_CALI(WarningLevel.WARNING, "IMU needs calibration"),
    IMU_COMPASS_ERROR(WarningLevel.SERIOUS_WARNING, "IMU and compass error"),
    IMU_ERROR(WarningLevel.SERIOUS_WARNING, "IMU error"),
    IMU_HEATING(WarningLevel.CAUTION, "IMU warming up"),
    IMU_INITIALIZING(WarningLevel.CAUTION, "IMU initialising"),
    IN_NFZ_MAX_HEIGHT(WarningLevel.WARNING, "At the altitude limit of a restricted zone"),
    LOW_POWER(WarningLevel.WARNING, "Low battery"),
    LOW_POWER_GOHOME(WarningLevel.WARNING, "Low battery, returning to home"),
    LOW_RADIO_SIGNAL(WarningLevel.WARNING, "Weak aircraft signal"),
    LOW_RC_POWER(WarningLevel.WARNING, "Remote controller battery low"),
    LOW_RC_SIGNAL(WarningLevel.WARNING, "Weak remote controller signal"),
    LOW_VOLTAGE(WarningLevel.WARNING, "Low battery voltage"),
    MC_DATA_ERROR(WarningLevel.SERIOUS_WARNING, "Flight controller data error"),
    MOTOR_STOP_LANDING_IN_AIR(WarningLevel.SERIOUS_WARNING, "Motors stopped in flight"),
    MOTOR_STOP_LANDING_MODE(WarningLevel.WARNING, "Motors stopped while landing"),
    NON_GPS(WarningLevel.WARNING, "No GPS positioning"),
    NON_GPS_IN_THE_AIR(WarningLevel.WARNING, "No GPS positioning in flight"),
    NON_GPS_IN_THE_AIR_NONVISION(WarningLevel.SERIOUS_WARNING, "No GPS or vision positioning in flight"),
    NON_GPS_NONVISION(WarningLevel.WARNING, "No GPS or vision positioning"),
    NORMAL(WarningLevel.NORMAL, "Ready to go"),
    NORMAL_IN_THE_AIR(WarningLevel.NORMAL, "In flight"),
    NORMAL_IN_THE_AIR_RTK(WarningLevel.NORMAL, "In flight (RTK)"),
    NORMAL_RTK(WarningLevel.NORMAL, "Ready to go (RTK)"),
    NOT_ENOUGH_FORCE(WarningLevel.SERIOUS_WARNING, "Not enough thrust"),
    RADIO_SIGNAL_DISTURB(WarningLevel.WARNING, "Aircraft signal interference"),
    RC_SIGNAL_DISTURB(WarningLevel.WARNING, "Remote controller signal interference"),
    REMOTE_DISCONNECT(WarningLevel.SERIOUS_WARNING, "Remote controller disconnected"),
    SENSOR_ERROR(WarningLevel.SERIOUS_WARNING, "Sensor error"),
    SERIOUS_LOW_POWER(WarningLevel.SERIOUS_WARNING, "Critically low battery"),
    SERIOUS_LOW_POWER_LANDING(WarningLevel.SERIOUS_WARNING, "Critically low battery, landing"),
    SERIOUS_LOW_VOLTAGE(WarningLevel.SERIOUS_WARNING, "Critically low battery voltage"),
    SERIOUS_LOW_VOLTAGE_LANDING(WarningLevel.SERIOUS_WARNING, "Critically low battery voltage, landing"),
    SMART_LOW_POWER(WarningLevel.WARNING, "Battery only enough to return to home"),
    SMART_LOW_POWER_LANDING(WarningLevel.SERIOUS_WARNING, "Battery only enough to land, landing"),
    UNKNOWN(WarningLevel.UNKNOWN, "Unknown status"),
    VISION_ERROR(WarningLevel.WARNING, "Vision sensor error");

    private final WarningLevel warningLevel;
    private final String description;

    DJIDeviceStatus(WarningLevel warningLevel, String description) {
        this.warningLevel = warningLevel;
        this.description = description;
    }

    public String description() {
        return description;
    }

    public WarningLevel warningLevel() {
        return warningLevel;
    }
}
