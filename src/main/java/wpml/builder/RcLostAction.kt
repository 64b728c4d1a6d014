/*
 * Defines the three RcLostAction choices for the builder and converts each to the matching
 * ExecuteRcLostActionType in the mapping layer.
 */
package wpml.builder

import wpml.mapping.ExecuteRcLostActionType

enum class RcLostAction {
    GoBack,
    Landing,
    Hover
}

fun RcLostAction.toWpmlModel(): ExecuteRcLostActionType {
    return when (this) {
        RcLostAction.GoBack -> ExecuteRcLostActionType.GO_BACK
        RcLostAction.Landing -> ExecuteRcLostActionType.LANDING
        RcLostAction.Hover -> ExecuteRcLostActionType.HOVER
    }
}
