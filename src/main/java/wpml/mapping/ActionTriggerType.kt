package wpml.mapping

/**
 * Trigger kinds for action groups, written as their camel-case xmlValue.
 */
enum class ActionTriggerType(override val xmlValue: String) : WpmlEnum {
    REACH_POINT("reachPoint"),
    MULTIPLE_TIMING("multipleTiming"),
    MULTIPLE_DISTANCE("multipleDistance")
}
