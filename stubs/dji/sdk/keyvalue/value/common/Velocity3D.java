/* Stand-in for the DJI Mobile SDK v5: a velocity in m/s, north-east-down. */
package dji.sdk.keyvalue.value.common;

import java.util.Objects;

public class Velocity3D {
    private final Double x;
    private final Double y;
    private final Double z;

    public Velocity3D(Double x, Double y, Double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Double getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Velocity3D that && Objects.equals(x, that.x) && Objects.equals(y, that.y) && Objects.equals(z, that.z);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "Velocity3D{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
