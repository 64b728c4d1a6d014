/*
 * Single gimbal rotation mode for actions, written as absoluteAngle.
 */
package wpml.mapping

enum class GimbalRotateMode(override val xmlValue: String) : WpmlEnum {
    ABSOLUTE_ANGLE("absoluteAngle")
}
