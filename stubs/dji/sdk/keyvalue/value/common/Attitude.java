/* Stand-in for the DJI Mobile SDK v5: attitude in degrees. */
package dji.sdk.keyvalue.value.common;

import java.util.Objects;

public class Attitude {
    private final Double pitch;
    private final Double roll;
    private final Double yaw;

    public Attitude(Double pitch, Double roll, Double yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }

    public Double getPitch() {
        return pitch;
    }

    public Double getRoll() {
        return roll;
    }

    public Double getYaw() {
        return yaw;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Attitude that && Objects.equals(pitch, that.pitch) && Objects.equals(roll, that.roll) && Objects.equals(yaw, that.yaw);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pitch, roll, yaw);
    }

    @Override
    public String toString() {
        return "Attitude{pitch=" + pitch + ", roll=" + roll + ", yaw=" + yaw + "}";
    }
}
