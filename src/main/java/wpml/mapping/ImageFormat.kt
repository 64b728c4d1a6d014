/*
 * One image format; its xmlValue visable is what PayloadParam joins.
 */
package wpml.mapping

enum class ImageFormat(override val xmlValue: String) : WpmlEnum {
    VISIBLE("visable")
}
