/* Stand-in for the DJI Mobile SDK v5: the satellites tracked by the aircraft's two RTK receivers
   and by the reference station. */
package dji.v5.manager.aircraft.rtk;

import java.util.List;

public class RTKSatelliteInfo {
    private final List<RTKReceiverInfo> mobileStationReceiver1Info;
    private final List<RTKReceiverInfo> mobileStationReceiver2Info;
    private final List<RTKReceiverInfo> baseStationReceiverInfo;

    public RTKSatelliteInfo(List<RTKReceiverInfo> mobileStationReceiver1Info, List<RTKReceiverInfo> mobileStationReceiver2Info,
                            List<RTKReceiverInfo> baseStationReceiverInfo) {
        this.mobileStationReceiver1Info = mobileStationReceiver1Info;
        this.mobileStationReceiver2Info = mobileStationReceiver2Info;
        this.baseStationReceiverInfo = baseStationReceiverInfo;
    }

    public List<RTKReceiverInfo> getMobileStationReceiver1Info() {
        return mobileStationReceiver1Info;
    }

    public List<RTKReceiverInfo> getMobileStationReceiver2Info() {
        return mobileStationReceiver2Info;
    }

    public List<RTKReceiverInfo> getBaseStationReceiverInfo() {
        return baseStationReceiverInfo;
    }

    @Override
    public String toString() {
        return "RTKSatelliteInfo{" + mobileStationReceiver1Info + ", " + mobileStationReceiver2Info + ", base=" + baseStationReceiverInfo + "}";
    }
}
