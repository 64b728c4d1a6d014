/*
 * Whether to continue or run the lost-link action once control drops.
 */
package wpml.mapping

enum class ExitOnRcLostType(override val xmlValue: String) : WpmlEnum {
    GO_CONTINUE("goContinue"),
    EXECUTE_LOST_ACTION("executeLostAction")
}
