/*
 * Single path direction for actions, written as clockwise in XML.
 */
package wpml.mapping

enum class AircraftPathMode(override val xmlValue: String) : WpmlEnum {
    CLOCKWISE("clockwise")
}
