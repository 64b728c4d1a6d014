/*
 * Execution height references; RelativeToStartPoint is written as relativeToStartPoint.
 */
package wpml.mapping

enum class ExecuteHeightMode(override val xmlValue: String) : WpmlEnum {
    WGS84("WGS84"),
    RelativeToStartPoint("relativeToStartPoint")
}
