/*
 * Maps a route folder on top of the KML Feature base. It holds route-wide settings such as height
 * mode, speed, heading and turn defaults, plus optional statistics and payload settings. Waypoints
 * are read as WpmlPlacemark entries in an inline list. Almost every field is optional and omitted
 * when null, and WpmlMatcher converts the enums and booleans.
 */
package wpml

import kml.Feature

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Namespace

import wpml.Wpml.Companion.WPML_NAMESPACE
import wpml.mapping.ExecuteHeightMode
import wpml.mapping.GimbalPitchMode
import wpml.mapping.TemplateType
import wpml.mapping.WaypointTurnMode

/**
 * The route folder: the template one carries the global route settings, the wayline one the
 * execution settings; both hold the waypoint placemarks.
 */
class WpmlFolder : Feature() {

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var templateType: TemplateType? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var templateId: Int? = null

    /**
     * Enum text differs from the name, e.g. RelativeToStartPoint is written relativeToStartPoint.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var executeHeightMode: ExecuteHeightMode? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var waylineId: Int? = null

    /**
     * Optional route statistics; when null they are left out of the folder.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var distance: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var duration: Double? = null

    /**
     * Optional to simple-xml, but Kotlin code reading it before it is set or parsed gets an
     * exception.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    lateinit var waylineCoordinateSysParam: WaylineCoordinateSysParam

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var autoFlightSpeed: Double? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var globalHeight: Double? = null

    /**
     * Written as 1 or 0 by WpmlMatcher.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var caliFlightEnable: Boolean? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var gimbalPitchMode: GimbalPitchMode? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var globalWaypointHeadingParam: WaypointHeadingParam? = null

    /**
     * Written as the mode's xmlValue, e.g. STRAIGHT goes out as coordinateTurn.
     */
    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var globalWaypointTurnMode: WaypointTurnMode? = null

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var globalUseStraightLine: Boolean? = null

    /**
     * Each Placemark is built as a WpmlPlacemark on read although the list is typed as Feature;
     * the default empty list writes no placemarks.
     */
    @field:ElementList(entry = "Placemark", type = WpmlPlacemark::class, inline = true, required = false)
    var featureList: List<Feature> = ArrayList()

    @field:[Element(required = false) Namespace(reference = WPML_NAMESPACE)]
    var payloadParam: PayloadParam? = null
}
