/*
 * Maps the mission-wide block of a WPML document: what to do at the end of the route and on losing
 * the remote-control link, take-off safety height, transit speed, and the aircraft and payloads
 * the route targets. Enum fields are written as their xmlValue through WpmlMatcher, and nullable
 * fields are dropped when null.
 */
package wpml

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Namespace

import wpml.Wpml.Companion.WPML_NAMESPACE
import wpml.mapping.ExecuteRcLostActionType
import wpml.mapping.ExitOnRcLostType
import wpml.mapping.FinishActionType
import wpml.mapping.FlyToWaylineMode
import wpml.mapping.PayloadPosition

class MissionConfig {

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var flyToWaylineMode: FlyToWaylineMode? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var finishAction: FinishActionType? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var exitOnRCLost: ExitOnRcLostType? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var executeRCLostAction: ExecuteRcLostActionType? = null

    /**
     * Non-null despite required = false, so it is always written, as 0 when never set; a file
     * without it reads as 0.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var takeOffSecurityHeight: Int = 0

    /**
     * Same rule: an unset speed is written as 0.0.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var globalTransitionalSpeed: Double = 0.0

    /**
     * Null leaves droneInfo out.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var droneInfo: DroneInfo? = null

    /**
     * Each payload becomes its own inline payloadInfo element; null writes nothing.
     */
    @field:ElementList(entry = "payloadInfo", inline = true, required = false)
    var payloadInfo: List<PayloadInfo>? = null
}

/**
 * Aircraft identity as two integers, matching the number pairs in DroneType, e.g. 77 and 1; the
 * sub value is left out when null.
 */
class DroneInfo(
    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    var droneEnumValue: Int,
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var droneSubEnumValue: Int?
) {
    /**
     * No-argument constructor that simple-xml uses to create the object before filling it from the
     * parsed elements.
     */
    private constructor() : this(0, null)
}

/**
 * The class-level namespace makes each payloadInfo entry a wpml element, since the list annotation
 * that writes it has none.
 */
@Namespace(reference = WPML_NAMESPACE)
class PayloadInfo(
    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    var payloadEnumValue: Int,
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var payloadSubEnumValue: Int?,
    @field:[Element Namespace(reference = WPML_NAMESPACE)]
    var payloadPositionIndex: PayloadPosition
) {
    /**
     * Reading starts from 0, null and MOUNT_0; the required elements then replace these values.
     */
    private constructor() : this(0, null, PayloadPosition.MOUNT_0)

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var customPayloadName: String? = null

    /**
     * Optional optics and image details; each is written only when non-null.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var focalLength: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var sensorW: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var sensorH: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var imageW: Int? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var imageH: Int? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var minShootInterval: Double? = null
}
