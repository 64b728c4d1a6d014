/* Stand-in for the DJI Mobile SDK v5: receives the start and end of waypoint actions. */
package dji.v5.manager.aircraft.waypoint3;

import dji.v5.common.error.IDJIError;

public interface WaypointActionListener {
    void onExecutionStart(int actionId);

    void onExecutionStart(int actionGroupId, int actionId);

    void onExecutionFinish(int actionId, IDJIError error);

    void onExecutionFinish(int actionGroupId, int actionId, IDJIError error);
}
