/*
 * Only coordinate mode offered; name and XML text are both WGS84.
 */
package wpml.mapping

enum class CoordinateMode(override val xmlValue: String) : WpmlEnum {
    WGS84("WGS84")
}
