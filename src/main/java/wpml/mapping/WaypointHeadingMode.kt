/*
 * Heading choices: along the route, fixed, or toward the POI.
 */
package wpml.mapping

enum class WaypointHeadingMode(override val xmlValue: String) : WpmlEnum {
    FOLLOW_WAYLINE("followWayline"),
    FIXED("fixed"),
    TOWARD_POI("towardPOI")
}
