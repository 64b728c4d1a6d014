/*
 * Point-cloud recording start or stop, written as startRecord or stopRecord.
 */
package wpml.mapping

enum class RecordPointCloudOperations(override val xmlValue: String) : WpmlEnum {
    START_RECORD("startRecord"),
    STOP_RECORD("stopRecord")
}
