/*
 * Single metering mode for payload settings, written as average.
 */
package wpml.mapping

enum class MeteringMode(override val xmlValue: String) : WpmlEnum {
    AVERAGE("average")
}
