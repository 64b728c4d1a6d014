/*
 * Maps a waypoint's turn behaviour: the turn mode, written as its xmlValue, and a damping
 * distance. Both are nullable and omitted from the XML when null, and they are reached through
 * plain accessors.
 */
package wpml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

import wpml.mapping.WaypointTurnMode;

public class WaypointTurnParam {

    /**
     * Enum text differs from the constant name, e.g. SPLINE is written as
     * toPointAndPassWithContinuityCurvature.
     */
    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private WaypointTurnMode waypointTurnMode;

    /** Turn radius in metres; used by turns that pass the waypoint. */
    @Element(required = false)
    @Namespace(reference = Wpml.WPML_NAMESPACE)
    private Double waypointTurnDampingDist;

    public WaypointTurnMode getWaypointTurnMode() {
        return waypointTurnMode;
    }

    public void setWaypointTurnMode(WaypointTurnMode waypointTurnMode) {
        this.waypointTurnMode = waypointTurnMode;
    }

    public Double getWaypointTurnDampingDist() {
        return waypointTurnDampingDist;
    }

    public void setWaypointTurnDampingDist(Double waypointTurnDampingDist) {
        this.waypointTurnDampingDist = waypointTurnDampingDist;
    }
}
