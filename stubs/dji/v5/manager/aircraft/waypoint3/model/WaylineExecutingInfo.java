/* Stand-in for the DJI Mobile SDK v5: progress of the executing wayline. */
package dji.v5.manager.aircraft.waypoint3.model;

public class WaylineExecutingInfo {
    private final int currentWaypointIndex;

    public WaylineExecutingInfo(int currentWaypointIndex) {
        this.currentWaypointIndex = currentWaypointIndex;
    }

    /** The index of the waypoint the aircraft is flying to. */
    public int getCurrentWaypointIndex() {
        return currentWaypointIndex;
    }

    @Override
    public String toString() {
        return "WaylineExecutingInfo{currentWaypointIndex=" + currentWaypointIndex + "}";
    }
}
