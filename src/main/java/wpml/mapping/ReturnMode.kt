/*
 * Return modes from single strongest to sedecuple return, each written as its camel-case xmlValue,
 * e.g. dualReturn.
 */
package wpml.mapping

enum class ReturnMode(override val xmlValue: String) : WpmlEnum {
    SINGLE_RETURN_STRONGEST("singleReturnStrongest"),
    DUAL_RETURN("dualReturn"),
    TRIPLE_RETURN("tripleReturn"),
    QUADRUPLE_RETURN("quadrupleReturn"),
    QUINTUPLE_RETURN("quintupleReturn"),
    OCTUPLE_RETURN("octupleReturn"),
    SEDECUPLE_RETURN("sedecupleReturn")
}
