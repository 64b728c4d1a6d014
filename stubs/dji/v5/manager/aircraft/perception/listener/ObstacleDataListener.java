/* Stand-in for the DJI Mobile SDK v5: receives obstacle distance measurements. */
package dji.v5.manager.aircraft.perception.listener;

import dji.v5.manager.aircraft.perception.data.ObstacleData;

public interface ObstacleDataListener {
    void onUpdate(ObstacleData data);
}
