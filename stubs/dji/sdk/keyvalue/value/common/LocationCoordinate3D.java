/* Stand-in for the DJI Mobile SDK v5: a position in degrees with the altitude in metres above the takeoff point. */
package dji.sdk.keyvalue.value.common;

import java.util.Objects;

public class LocationCoordinate3D {
    private final Double latitude;
    private final Double longitude;
    private final Double altitude;

    public LocationCoordinate3D(Double latitude, Double longitude, Double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocationCoordinate3D that && Objects.equals(latitude, that.latitude) && Objects.equals(longitude, that.longitude) && Objects.equals(altitude, that.altitude);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, altitude);
    }

    @Override
    public String toString() {
        return "LocationCoordinate3D{latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude + "}";
    }
}
