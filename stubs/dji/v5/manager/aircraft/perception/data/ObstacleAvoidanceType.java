/* Stand-in for the DJI Mobile SDK v5: what the aircraft does at an obstacle (exact set). */
package dji.v5.manager.aircraft.perception.data;

public enum ObstacleAvoidanceType {
    BRAKE,
    BYPASS,
    CLOSE,
}
