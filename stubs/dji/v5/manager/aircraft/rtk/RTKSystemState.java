/* Stand-in for the DJI Mobile SDK v5: the state of the aircraft's RTK module. */
package dji.v5.manager.aircraft.rtk;

public class RTKSystemState {
    private final boolean rtkConnected;
    private final boolean rtkHealthy;
    private final boolean rtkEnabled;
    private final boolean rtkMaintainAccuracyEnabled;
    private final RTKSatelliteInfo satelliteInfo;

    public RTKSystemState(boolean rtkConnected, boolean rtkHealthy, boolean rtkEnabled, boolean rtkMaintainAccuracyEnabled,
                          RTKSatelliteInfo satelliteInfo) {
        this.rtkConnected = rtkConnected;
        this.rtkHealthy = rtkHealthy;
        this.rtkEnabled = rtkEnabled;
        this.rtkMaintainAccuracyEnabled = rtkMaintainAccuracyEnabled;
        this.satelliteInfo = satelliteInfo;
    }

    public Boolean getRtkConnected() {
        return rtkConnected;
    }

    public Boolean getRtkHealthy() {
        return rtkHealthy;
    }

    public boolean isRTKEnabled() {
        return rtkEnabled;
    }

    public Boolean getRtkMaintainAccuracyEnabled() {
        return rtkMaintainAccuracyEnabled;
    }

    public RTKSatelliteInfo getSatelliteInfo() {
        return satelliteInfo;
    }

    @Override
    public String toString() {
        return "RTKSystemState{connected=" + rtkConnected + ", healthy=" + rtkHealthy + ", enabled=" + rtkEnabled
                + ", maintainAccuracy=" + rtkMaintainAccuracyEnabled + ", satellites=" + satelliteInfo + "}";
    }
}
