/*
 * Maps one action group for simple-xml: a required id and waypoint index range, an optional mode
 * string and trigger, and its actions. The class-level namespace puts each group in the wpml
 * namespace even where the list that holds it names none.
 */
package wpml

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Namespace

import wpml.Wpml.Companion.WPML_NAMESPACE
import wpml.mapping.ActionTriggerType

/**
 * Actions run between the waypoints actionGroupStartIndex and actionGroupEndIndex when the
 * trigger fires.
 */
@Namespace(reference = WPML_NAMESPACE)
class ActionGroup {

    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    var actionGroupId: Int = 0

    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    var actionGroupStartIndex: Int = 0

    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    var actionGroupEndIndex: Int = 0

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var actionGroupMode: String? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var actionTrigger: ActionTrigger? = null

    /**
     * Inline, so each Action becomes a direct action child with no wrapper element; a null list
     * writes none.
     */
    @field:ElementList(entry = "action", inline = true, required = false)
    var action: List<Action>? = null
}

class ActionTrigger(
    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    var actionTriggerType: ActionTriggerType,
    @field:[Element(name = "actionTriggerParam", required = false) Namespace(reference = WPML_NAMESPACE)]
    var actionTriggerParams: Double?
) {
    /**
     * Gives simple-xml an object to build on read; the required trigger type is then replaced by
     * the parsed value.
     */
    private constructor() : this(ActionTriggerType.REACH_POINT, null)
}
