/*
 * Only template kind supported, written as waypoint in the folder.
 */
package wpml.mapping

enum class TemplateType(override val xmlValue: String) : WpmlEnum {
    WAYPOINT("waypoint")
}
