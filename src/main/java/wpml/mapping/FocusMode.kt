/*
 * Single focus mode for payload settings, written as firstPoint.
 */
package wpml.mapping

enum class FocusMode(override val xmlValue: String) : WpmlEnum {
    FIRST_POINT("firstPoint")
}
