/* Stand-in for the DJI Mobile SDK v5: the execution states of a waypoint mission (exact set). */
package dji.v5.manager.aircraft.waypoint3.model;

public enum WaypointMissionExecuteState {
    IDLE,
    NOT_SUPPORTED,
    READY,
    UPLOADING,
    PREPARING,
    ENTER_WAYLINE,
    EXECUTING,
    INTERRUPTED,
    RECOVERING,
    RETURN_TO_START_POINT,
    FINISHED,
    UNKNOWN,
    DISCONNECTED,
}
