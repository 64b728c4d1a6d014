/* Stand-in for the DJI Mobile SDK v5: keeps the obstacle avoidance settings the calls set and
   reports them. Obstacle measurements come from the device side: reportObstacleData(). */
package dji.v5.manager.aircraft.perception;

import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.ErrorType;
import dji.v5.manager.aircraft.perception.data.ObstacleAvoidanceType;
import dji.v5.manager.aircraft.perception.data.ObstacleData;
import dji.v5.manager.aircraft.perception.data.PerceptionDirection;
import dji.v5.manager.aircraft.perception.data.PerceptionInfo;
import dji.v5.manager.aircraft.perception.listener.ObstacleDataListener;
import dji.v5.manager.aircraft.perception.listener.PerceptionInformationListener;
import dji.v5.manager.interfaces.IPerceptionManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PerceptionManager implements IPerceptionManager {
    private static final PerceptionManager INSTANCE = new PerceptionManager();

    private final List<PerceptionInformationListener> infoListeners = new CopyOnWriteArrayList<>();
    private final List<ObstacleDataListener> obstacleListeners = new CopyOnWriteArrayList<>();
    private ObstacleAvoidanceType type = ObstacleAvoidanceType.CLOSE;
    private final boolean[] enabled = new boolean[3];
    private final double[] warningDistance = new double[3];
    private final double[] brakingDistance = new double[3];
    private volatile ObstacleData obstacleData;

    public static PerceptionManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void addPerceptionInformationListener(PerceptionInformationListener listener) {
        infoListeners.add(listener);
        listener.onUpdate(info());
    }

    @Override
    public void removePerceptionInformationListener(PerceptionInformationListener listener) {
        infoListeners.remove(listener);
    }

    @Override
    public void addObstacleDataListener(ObstacleDataListener listener) {
        obstacleListeners.add(listener);
        ObstacleData data = obstacleData;
        if (data != null) listener.onUpdate(data);
    }

    @Override
    public void removeObstacleDataListener(ObstacleDataListener listener) {
        obstacleListeners.remove(listener);
    }

    @Override
    public void setObstacleAvoidanceType(ObstacleAvoidanceType type, CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            this.type = type;
        }
        changed(callback);
    }

    @Override
    public void setObstacleAvoidanceEnabled(boolean enabled, PerceptionDirection direction, CommonCallbacks.CompletionCallback callback) {
        synchronized (this) {
            this.enabled[direction.ordinal()] = enabled;
        }
        changed(callback);
    }

    @Override
    public void setObstacleAvoidanceWarningDistance(double distance, PerceptionDirection direction, CommonCallbacks.CompletionCallback callback) {
        setDistance(warningDistance, distance, direction, callback);
    }

    @Override
    public void setObstacleAvoidanceBrakingDistance(double distance, PerceptionDirection direction, CommonCallbacks.CompletionCallback callback) {
        setDistance(brakingDistance, distance, direction, callback);
    }

    private void setDistance(double[] distances, double distance, PerceptionDirection direction, CommonCallbacks.CompletionCallback callback) {
        if (!(distance > 0)) {
            Completion.answer(callback, new DJICommonError(ErrorType.FLIGHT_CONTROLLER, "PARAM_OUT_OF_RANGE",
                    "An obstacle distance must be positive, not " + distance + "."));
            return;
        }
        synchronized (this) {
            distances[direction.ordinal()] = distance;
        }
        changed(callback);
    }

    /**
     * Every setter that reaches here is answered with success at once, on the caller's thread and
     * before the listeners hear of the change, with no aircraft involved; the SDK instead answers
     * only after the aircraft replies, and can report a failure.
     */
    private void changed(CommonCallbacks.CompletionCallback callback) {
        Completion.answer(callback, null);
        PerceptionInfo info = info();
        for (PerceptionInformationListener listener : infoListeners) listener.onUpdate(info);
    }

    private synchronized PerceptionInfo info() {
        return new PerceptionInfo(type, enabled, warningDistance, brakingDistance);
    }

    /** Device side: the sensors measure these distances. */
    public void reportObstacleData(ObstacleData data) {
        obstacleData = data;
        for (ObstacleDataListener listener : obstacleListeners) listener.onUpdate(data);
    }

    /** Device side: the aircraft's settings when it connects, per direction (horizontal, upward,
        downward): enabled, warning distance, braking distance. */
    public void reset(ObstacleAvoidanceType type,
                      boolean horizontal, double horizontalWarning, double horizontalBraking,
                      boolean upward, double upwardWarning, double upwardBraking,
                      boolean downward, double downwardWarning, double downwardBraking) {
        synchronized (this) {
            this.type = type;
            System.arraycopy(new boolean[]{horizontal, upward, downward}, 0, enabled, 0, 3);
            System.arraycopy(new double[]{horizontalWarning, upwardWarning, downwardWarning}, 0, warningDistance, 0, 3);
            System.arraycopy(new double[]{horizontalBraking, upwardBraking, downwardBraking}, 0, brakingDistance, 0, 3);
            obstacleData = null;
        }
        changed(null);
    }
}
