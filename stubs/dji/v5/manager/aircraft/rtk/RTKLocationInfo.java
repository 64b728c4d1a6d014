/* Stand-in for the DJI Mobile SDK v5: the RTK location and heading of the aircraft. */
package dji.v5.manager.aircraft.rtk;

public class RTKLocationInfo {
    private final RTKLocation rtkLocation;
    private final Double realHeading;

    public RTKLocationInfo(RTKLocation rtkLocation, Double realHeading) {
        this.rtkLocation = rtkLocation;
        this.realHeading = realHeading;
    }

    public RTKLocation getRtkLocation() {
        return rtkLocation;
    }

    public Double getRealHeading() {
        return realHeading;
    }
}
