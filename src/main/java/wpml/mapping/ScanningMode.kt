/*
 * Scanning patterns written as nonRepetitive, repetitive or repetitivePro in XML.
 */
package wpml.mapping

enum class ScanningMode(override val xmlValue: String) : WpmlEnum {
    NON_REPETITIVE("nonRepetitive"),
    REPETITIVE("repetitive"),
    REPETITIVE_PRO("repetitivePro")
}
