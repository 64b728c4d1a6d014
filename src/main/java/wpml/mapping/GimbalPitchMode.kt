/*
 * Single gimbal pitch mode for route folders, written as manual.
 */
package wpml.mapping

enum class GimbalPitchMode(override val xmlValue: String) : WpmlEnum {
    MANUAL("manual")
}
