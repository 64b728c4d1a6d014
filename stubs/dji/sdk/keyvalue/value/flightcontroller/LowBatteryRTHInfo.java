/* Stand-in for the DJI Mobile SDK v5: the smart return-to-home battery estimate. */
package dji.sdk.keyvalue.value.flightcontroller;

import java.util.Objects;

public class LowBatteryRTHInfo {
    private final Integer remainingFlightTime;
    private final Integer batteryPercentNeededToGoHome;
    private final Integer batteryPercentNeededToLand;

    public LowBatteryRTHInfo(Integer remainingFlightTime, Integer batteryPercentNeededToGoHome, Integer batteryPercentNeededToLand) {
        this.remainingFlightTime = remainingFlightTime;
        this.batteryPercentNeededToGoHome = batteryPercentNeededToGoHome;
        this.batteryPercentNeededToLand = batteryPercentNeededToLand;
    }

    public Integer getRemainingFlightTime() {
        return remainingFlightTime;
    }

    public Integer getBatteryPercentNeededToGoHome() {
        return batteryPercentNeededToGoHome;
    }

    public Integer getBatteryPercentNeededToLand() {
        return batteryPercentNeededToLand;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LowBatteryRTHInfo that && Objects.equals(remainingFlightTime, that.remainingFlightTime) && Objects.equals(batteryPercentNeededToGoHome, that.batteryPercentNeededToGoHome) && Objects.equals(batteryPercentNeededToLand, that.batteryPercentNeededToLand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(remainingFlightTime, batteryPercentNeededToGoHome, batteryPercentNeededToLand);
    }

    @Override
    public String toString() {
        return "LowBatteryRTHInfo{remainingFlightTime=" + remainingFlightTime + ", batteryPercentNeededToGoHome=" + batteryPercentNeededToGoHome + ", batteryPercentNeededToLand=" + batteryPercentNeededToLand + "}";
    }
}
