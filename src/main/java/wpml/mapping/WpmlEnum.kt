package wpml.mapping

/**
 * A mapping constant written into WPML as [xmlValue]; WpmlMatcher reads it back by that value.
 */
interface WpmlEnum {
    val xmlValue: String
}
