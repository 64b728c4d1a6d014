/*
 * Sampling rates written as plain numbers, e.g. RATE_60K becomes 60000 in the XML.
 */
package wpml.mapping

enum class SamplingRate(override val xmlValue: String) : WpmlEnum {
    RATE_60K("60000"),
    RATE_80K("80000"),
    RATE_100K("100000"),
    RATE_120K("120000"),
    RATE_160K("160000"),
    RATE_180K("180000"),
    RATE_240K("240000"),
    RATE_350K("350000")
}
