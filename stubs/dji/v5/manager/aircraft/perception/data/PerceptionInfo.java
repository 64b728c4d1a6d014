/* Stand-in for the DJI Mobile SDK v5: the obstacle avoidance settings, distances in metres. They
   read per direction (horizontal, downward) or as lists of six sensor slots, in which slots 0, 1, 3
   and 4 are the horizontal sensors, slot 2 the upward and slot 5 the downward one. */
package dji.v5.manager.aircraft.perception.data;

import java.util.List;

public class PerceptionInfo {
    private final ObstacleAvoidanceType obstacleAvoidanceType;
    private final boolean[] enabled;
    private final double[] warningDistance;
    private final double[] brakingDistance;

    /** The arrays are indexed by PerceptionDirection.ordinal(). */
    public PerceptionInfo(ObstacleAvoidanceType type, boolean[] enabled, double[] warningDistance, double[] brakingDistance) {
        this.obstacleAvoidanceType = type;
        this.enabled = enabled.clone();
        this.warningDistance = warningDistance.clone();
        this.brakingDistance = brakingDistance.clone();
    }

    public ObstacleAvoidanceType getObstacleAvoidanceType() {
        return obstacleAvoidanceType;
    }

    public boolean isHorizontalObstacleAvoidanceEnabled() {
        return enabled[PerceptionDirection.HORIZONTAL.ordinal()];
    }

    public double getHorizontalObstacleAvoidanceWarningDistance() {
        return warningDistance[PerceptionDirection.HORIZONTAL.ordinal()];
    }

    public double getHorizontalObstacleAvoidanceBrakingDistance() {
        return brakingDistance[PerceptionDirection.HORIZONTAL.ordinal()];
    }

    public boolean isDownwardObstacleAvoidanceEnabled() {
        return enabled[PerceptionDirection.DOWNWARD.ordinal()];
    }

    public Boolean getObstacleAvoidanceEnabled() {
        return enabled[PerceptionDirection.HORIZONTAL.ordinal()];
    }

    public Boolean getUpAvoidanceEnabled() {
        return enabled[PerceptionDirection.UPWARD.ordinal()];
    }

    public Boolean getOnGroundAvoidanceEnabled() {
        return enabled[PerceptionDirection.DOWNWARD.ordinal()];
    }

    public List<Double> getObstacleDistList() {
        return slots(warningDistance);
    }

    public List<Double> getObstacleAvoidanceBreakingDistanceList() {
        return slots(brakingDistance);
    }

    private static List<Double> slots(double[] byDirection) {
        double horizontal = byDirection[PerceptionDirection.HORIZONTAL.ordinal()];
        return List.of(horizontal, horizontal, byDirection[PerceptionDirection.UPWARD.ordinal()],
                horizontal, horizontal, byDirection[PerceptionDirection.DOWNWARD.ordinal()]);
    }

    @Override
    public String toString() {
        return "PerceptionInfo{type=" + obstacleAvoidanceType + ", enabled=" + java.util.Arrays.toString(enabled)
                + ", warning=" + java.util.Arrays.toString(warningDistance) + ", braking=" + java.util.Arrays.toString(brakingDistance) + "}";
    }
}
