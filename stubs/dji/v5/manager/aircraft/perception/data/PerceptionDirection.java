/* Stand-in for the DJI Mobile SDK v5: the directions obstacle avoidance is set for. */
package dji.v5.manager.aircraft.perception.data;

public enum PerceptionDirection {
    HORIZONTAL,
    UPWARD,
    DOWNWARD,
}
