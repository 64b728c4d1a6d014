/*
 * Actions on remote-control loss, written as goBack, landing or hover.
 */
package wpml.mapping

enum class ExecuteRcLostActionType(override val xmlValue: String) : WpmlEnum {
    GO_BACK("goBack"),
    LANDING("landing"),
    HOVER("hover")
}
