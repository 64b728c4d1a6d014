/*
 * Single heading path mode, written as followBadArc in XML.
 */
package wpml.mapping

enum class WaypointHeadingPathMode(override val xmlValue: String) : WpmlEnum {
    FOLLOW_BAD_ARC("followBadArc")
}
