/* Stand-in for the DJI Mobile SDK v5: the RTK positions with their solution; the standard
   deviations are null while unmeasured. */
package dji.v5.manager.aircraft.rtk;

import dji.sdk.keyvalue.value.common.LocationCoordinate3D;
import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution;

public class RTKLocation {
    private final LocationCoordinate3D baseStationLocation;
    private final LocationCoordinate3D mobileStationLocation;
    private final Double stdLongitude;
    private final Double stdLatitude;
    private final Double stdAltitude;
    private final RTKPositioningSolution positioningSolution;

    public RTKLocation(LocationCoordinate3D baseStationLocation, LocationCoordinate3D mobileStationLocation,
                       Double stdLongitude, Double stdLatitude, Double stdAltitude, RTKPositioningSolution positioningSolution) {
        this.baseStationLocation = baseStationLocation;
        this.mobileStationLocation = mobileStationLocation;
        this.stdLongitude = stdLongitude;
        this.stdLatitude = stdLatitude;
        this.stdAltitude = stdAltitude;
        this.positioningSolution = positioningSolution;
    }

    public LocationCoordinate3D getBaseStationLocation() {
        return baseStationLocation;
    }

    public LocationCoordinate3D getMobileStationLocation() {
        return mobileStationLocation;
    }

    public Double getStdLongitude() {
        return stdLongitude;
    }

    public Double getStdLatitude() {
        return stdLatitude;
    }

    public Double getStdAltitude() {
        return stdAltitude;
    }

    public RTKPositioningSolution getPositioningSolution() {
        return positioningSolution;
    }
}
