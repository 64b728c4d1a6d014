/* Stand-in for the DJI Mobile SDK v5: obstacle sensing and avoidance settings. */
package dji.v5.manager.interfaces;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType;
import dji.v5.manager.aircraft.perception.data.PerceptionDirection;
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener;
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener;

public interface IPerceptionManager {
    void addPerceptionInformationListener(PerceptionInformationListener listener);

    void removePerceptionInformationListener(PerceptionInformationListener listener);

    void addObstacleDataListener(ObstacleDataListener listener);

    void removeObstacleDataListener(ObstacleDataListener listener);

    void setObstacleAvoidanceType(ObstacleAvoidanceType type, CommonCallbacks.CompletionCallback callback);

    void setObstacleAvoidanceEnabled(boolean enabled, PerceptionDirection direction, CommonCallbacks.CompletionCallback callback);

    void setObstacleAvoidanceWarningDistance(double distance, PerceptionDirection direction, CommonCallbacks.CompletionCallback callback);

    void setObstacleAvoidanceBrakingDistance(double distance, PerceptionDirection direction, CommonCallbacks.CompletionCallback callback);
}
