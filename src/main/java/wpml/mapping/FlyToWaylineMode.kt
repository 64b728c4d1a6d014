/*
 * Sole mode for reaching the route start, written as safely.
 */
package wpml.mapping

enum class FlyToWaylineMode(override val xmlValue: String) : WpmlEnum {
    SAFELY("safely")
}
