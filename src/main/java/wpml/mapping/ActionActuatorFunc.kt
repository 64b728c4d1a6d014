/*
 * Names the actuator functions an Action can run; each constant is written and read back as its
 * camel-case xmlValue.
 */
package wpml.mapping

enum class ActionActuatorFunc(override val xmlValue: String) : WpmlEnum {
    TAKE_PHOTO("takePhoto"),
    START_RECORD("startRecord"),
    STOP_RECORD("stopRecord"),
    FOCUS("focus"),
    ZOOM("zoom"),
    GIMBAL_ROTATE("gimbalRotate"),
    ROTATE_YAW("rotateYaw"),
    HOVER("hover"),
    RECORD_POINT_CLOUD("recordPointCloud"),
    AIRCRAFT_CALIBRATION("aircraftCalibration")
}
