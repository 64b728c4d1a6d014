/* Stand-in for the DJI Mobile SDK v5: waypoint (WPML/KMZ) missions on the aircraft. */
package dji.v5.manager.interfaces;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.waypoint3.WaylineExecutingInfoListener;
import dji.v5.manager.aircraft.waypoint3.WaypointActionListener;
import dji.v5.manager.aircraft.waypoint3.WaypointMissionExecuteStateListener;

public interface IWaypointMissionManager {
    void addWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener listener);

    void removeWaypointMissionExecuteStateListener(WaypointMissionExecuteStateListener listener);

    void addWaylineExecutingInfoListener(WaylineExecutingInfoListener listener);

    void removeWaylineExecutingInfoListener(WaylineExecutingInfoListener listener);

    void addWaypointActionListener(WaypointActionListener listener);

    void removeWaypointActionListener(WaypointActionListener listener);

    /** Progress is reported in percent. */
    void pushKMZFileToAircraft(String kmzPath, CommonCallbacks.CompletionCallbackWithProgress<Double> callback);

    /** missionFileName is the pushed file's name without its extension. */
    void startMission(String missionFileName, CommonCallbacks.CompletionCallback callback);

    void stopMission(String missionFileName, CommonCallbacks.CompletionCallback callback);

    void pauseMission(CommonCallbacks.CompletionCallback callback);

    void resumeMission(CommonCallbacks.CompletionCallback callback);
}
