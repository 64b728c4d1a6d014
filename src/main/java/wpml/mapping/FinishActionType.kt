/*
 * Route end behaviour: no action or automatic landing, by xmlValue.
 */
package wpml.mapping

enum class FinishActionType(override val xmlValue: String) : WpmlEnum {
    NO_ACTION("noAction"),
    AUTO_LAND("autoLand")
}
