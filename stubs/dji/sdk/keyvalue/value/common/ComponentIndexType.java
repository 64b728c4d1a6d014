/* Stand-in for the DJI Mobile SDK v5: the mount points of a component; value() is the key index. */
package dji.sdk.keyvalue.value.common;

public enum ComponentIndexType {
    LEFT_OR_MAIN(0),
    RIGHT(1),
    UP(2),
    PORT_1(3),
    FPV(4),
    UNKNOWN(65535);

    private final int value;

    ComponentIndexType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
