/*
 * Maps how the aircraft heading is set: a mode, a fixed angle, a point of interest and a heading
 * path mode. All four are optional nullable fields behind plain accessors, so unset ones are
 * omitted from the XML; enums are written as their xmlValue, and the point goes through
 * WpmlMatcher as a single text value.
 */
package wpml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

import wpml.mapping.WaypointHeadingMode;
import wpml.mapping.WaypointHeadingPathMode;

public class WaypointHeadingParam {

    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private WaypointHeadingMode waypointHeadingMode;

    /**
     * Integer wrapper, so a missing element stays null rather than reading as 0.
     */
    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private Integer waypointHeadingAngle;

    /**
     * Written as one text value, e.g. lat 1.5, lon 2.0, alt 3.0 becomes 1.5,2.0,3.0; reading
     * splits on commas and needs all three parts.
     */
    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private WaypointPoiCoordinate waypointPoiPoint;

    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private WaypointHeadingPathMode waypointHeadingPathMode;

    public WaypointHeadingMode getWaypointHeadingMode() {
        return waypointHeadingMode;
    }

    public void setWaypointHeadingMode(WaypointHeadingMode waypointHeadingMode) {
        this.waypointHeadingMode = waypointHeadingMode;
    }

    public Integer getWaypointHeadingAngle() {
        return waypointHeadingAngle;
    }

    public void setWaypointHeadingAngle(Integer waypointHeadingAngle) {
        this.waypointHeadingAngle = waypointHeadingAngle;
    }

    public WaypointPoiCoordinate getWaypointPoiPoint() {
        return waypointPoiPoint;
    }

    public void setWaypointPoiPoint(WaypointPoiCoordinate waypointPoiPoint) {
        this.waypointPoiPoint = waypointPoiPoint;
    }

    public WaypointHeadingPathMode getWaypointHeadingPathMode() {
        return waypointHeadingPathMode;
    }

    public void setWaypointHeadingPathMode(WaypointHeadingPathMode waypointHeadingPathMode) {
        this.waypointHeadingPathMode = waypointHeadingPathMode;
    }
}
