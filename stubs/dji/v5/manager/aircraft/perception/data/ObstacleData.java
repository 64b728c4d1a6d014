/* Stand-in for the DJI Mobile SDK v5: measured obstacle distances in millimetres (horizontal ones
   by sector around the aircraft). */
package dji.v5.manager.aircraft.perception.data;

import java.util.List;

public class ObstacleData {
    private final List<Integer> horizontalObstacleDistance;
    private final int upwardObstacleDistance;
    private final int downwardObstacleDistance;

    public ObstacleData(List<Integer> horizontalObstacleDistance, int upwardObstacleDistance, int downwardObstacleDistance) {
        this.horizontalObstacleDistance = List.copyOf(horizontalObstacleDistance);
        this.upwardObstacleDistance = upwardObstacleDistance;
        this.downwardObstacleDistance = downwardObstacleDistance;
    }

    public List<Integer> getHorizontalObstacleDistance() {
        return horizontalObstacleDistance;
    }

    public int getUpwardObstacleDistance() {
        return upwardObstacleDistance;
    }

    public int getDownwardObstacleDistance() {
        return downwardObstacleDistance;
    }
}
