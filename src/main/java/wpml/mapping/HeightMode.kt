/*
 * Height references; RTSP and AGL are written as their spelled-out xmlValue.
 */
package wpml.mapping

enum class HeightMode(override val xmlValue: String) : WpmlEnum {
    EGM96("EGM96"),
    RTSP("relativeToStartPoint"),
    AGL("aboveGroundLevel")
}
