/* Stand-in for the DJI Mobile SDK v5: the allowed range of an integer setting. */
package dji.sdk.keyvalue.value.common;

import java.util.Objects;

public class IntValueConfig {
    private final Integer min;
    private final Integer max;

    public IntValueConfig(Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntValueConfig that && Objects.equals(min, that.min) && Objects.equals(max, that.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }

    @Override
    public String toString() {
        return "IntValueConfig{min=" + min + ", max=" + max + "}";
    }
}
