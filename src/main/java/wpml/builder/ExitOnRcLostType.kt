/*
 * Lists the two ExitOnRcLostType choices: GoContinue or ExecuteLostAction.
 */
package wpml.builder

enum class ExitOnRcLostType {
    GoContinue,
    ExecuteLostAction,
}
