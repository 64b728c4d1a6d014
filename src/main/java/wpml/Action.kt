/*
 * Models one WPML action for the simple-xml persister: an id, the actuator function to run, and an
 * optional parameter block whose fields are all nullable, so any field left null is omitted from
 * the written element. WpmlService's Persister uses WpmlMatcher, so enum fields go out as their
 * xmlValue and Boolean fields as 1 or 0.
 */
package wpml

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace

import wpml.Wpml.Companion.WPML_NAMESPACE
import wpml.mapping.ActionActuatorFunc
import wpml.mapping.AircraftPathMode
import wpml.mapping.GimbalRotateMode
import wpml.mapping.PayloadPosition
import wpml.mapping.RecordPointCloudOperations

@Namespace(reference = WPML_NAMESPACE)
class Action {

    /**
     * Required element that is always written; an id never assigned goes out as 0.
     */
    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    var actionId: Int = 0

    /**
     * Required and lateinit: Kotlin code that reads it before it is assigned or parsed gets an
     * exception, so set it before writing.
     */
    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    lateinit var actionActuatorFunc: ActionActuatorFunc

    /**
     * Null leaves the whole parameter element out of the action.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var actionActuatorFuncParam: ActionActuatorFuncParam? = null
}

/**
 * Parameters of an action; only those of its actuator function are set.
 */
class ActionActuatorFuncParam {

    /**
     * Written through PayloadPosition's xmlValue, which is its key as text, so MOUNT_1 becomes 1.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var payloadPositionIndex: PayloadPosition? = null

    /**
     * Written as 1 or 0; read back as true from 1 or true in any case, otherwise false.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var useGlobalPayloadLensIndex: Boolean? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var recordPointCloudOperate: RecordPointCloudOperations? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var focalLength: Int? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var aircraftHeading: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var aircraftPathMode: AircraftPathMode? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var hoverTime: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var calibrationTimes: Int? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var calibrationHeading: Int? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var calibrationDistance: Int? = null

    /**
     * Each gimbal angle has its own enable flag; they are separate optional elements, so setting
     * the angle does not set its flag.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalRollRotateAngle: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalRollRotateEnable: Boolean? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalYawRotateAngle: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalYawRotateEnable: Boolean? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalPitchRotateAngle: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalPitchRotateEnable: Boolean? = null

    /**
     * The rotation time follows the same pairing with gimbalRotateTimeEnable.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalRotateTime: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalRotateTimeEnable: Boolean? = null

    /**
     * The mapping has only the absolute-angle mode, so this is either that value or null.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalRotateMode: GimbalRotateMode? = null
}
