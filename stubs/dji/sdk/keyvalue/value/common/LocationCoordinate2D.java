/* Stand-in for the DJI Mobile SDK v5: a position in degrees. */
package dji.sdk.keyvalue.value.common;

import java.util.Objects;

public class LocationCoordinate2D {
    private final Double latitude;
    private final Double longitude;

    public LocationCoordinate2D(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocationCoordinate2D that && Objects.equals(latitude, that.latitude) && Objects.equals(longitude, that.longitude);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }

    @Override
    public String toString() {
        return "LocationCoordinate2D{latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
