package wpml.builder

/**
 * Each constant maps one-to-one to ExecuteRcLostActionType through toWpmlModel.
 */
enum class RcLostAction {
    GoBack,
    Landing,
    Hover
}
