/*
 * Extends the KML Placemark with the wpml waypoint fields: index, heights, speed, heading and turn
 * settings, a straight-line flag and the action groups attached to the waypoint. Every field is a
 * nullable wrapper marked optional, so a field left null is omitted on write and stays null when
 * its element is absent on read. The accessors only read and assign the fields.
 */
package wpml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

import kml.Placemark;

/**
 * A waypoint: its KML point plus the wpml waypoint settings and action groups. Template
 * placemarks carry height and ellipsoidHeight, wayline placemarks executeHeight.
 */
public class WpmlPlacemark extends Placemark {

    /**
     * Integer wrapper, so a placemark without an index element reads as null rather than 0.
     */
    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private Integer index;

    /**
     * Heights are nullable doubles; only the ones that are set appear in the written placemark.
     */
    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private Double ellipsoidHeight;

    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private Double height;

    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private Double executeHeight;

    /**
     * Written as 1 or 0 through WpmlMatcher; read as true from 1 or true in any case, and as false
     * from any other text.
     */
    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private Boolean useGlobalHeight;

    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private Double waypointSpeed;

    /**
     * Nested block with its own optional children; null drops the whole block.
     */
    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private WaypointHeadingParam waypointHeadingParam;

    /**
     * Same for the turn block: null omits it entirely.
     */
    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private WaypointTurnParam waypointTurnParam;

    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private Boolean useStraightLine;

    /**
     * Each ActionGroup is written inline as an actionGroup element, placed in wpml by that class's
     * own namespace; null writes nothing.
     */
    @ElementList(entry = "actionGroup", inline = true, required = false)
    private List<ActionGroup> actionGroup;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Double getEllipsoidHeight() {
        return ellipsoidHeight;
    }

    public void setEllipsoidHeight(Double ellipsoidHeight) {
        this.ellipsoidHeight = ellipsoidHeight;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public Double getExecuteHeight() {
        return executeHeight;
    }

    public void setExecuteHeight(Double executeHeight) {
        this.executeHeight = executeHeight;
    }

    public Boolean getUseGlobalHeight() {
        return useGlobalHeight;
    }

    public void setUseGlobalHeight(Boolean useGlobalHeight) {
        this.useGlobalHeight = useGlobalHeight;
    }

    public Double getWaypointSpeed() {
        return waypointSpeed;
    }

    public void setWaypointSpeed(Double waypointSpeed) {
        this.waypointSpeed = waypointSpeed;
    }

    public WaypointHeadingParam getWaypointHeadingParam() {
        return waypointHeadingParam;
    }

    public void setWaypointHeadingParam(WaypointHeadingParam waypointHeadingParam) {
        this.waypointHeadingParam = waypointHeadingParam;
    }

    public WaypointTurnParam getWaypointTurnParam() {
        return waypointTurnParam;
    }

    public void setWaypointTurnParam(WaypointTurnParam waypointTurnParam) {
        this.waypointTurnParam = waypointTurnParam;
    }

    public Boolean getUseStraightLine() {
        return useStraightLine;
    }

    public void setUseStraightLine(Boolean useStraightLine) {
        this.useStraightLine = useStraightLine;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this placemark.
     */
    public List<ActionGroup> getActionGroup() {
        return actionGroup;
    }

    /**
     * Stores the given list without copying; later changes to it show up here.
     */
    public void setActionGroup(List<ActionGroup> actionGroup) {
        this.actionGroup = actionGroup;
    }
}
