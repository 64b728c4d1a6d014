/* Stand-in for the DJI Mobile SDK v5: a value key of one component (index 0 is the main one);
   equal keys address the same value in the key manager. */
package dji.sdk.keyvalue.key;

import java.util.Objects;

public class DJIKey<T> {
    private final DJIKeyInfo<T> keyInfo;
    private final int componentIndex;

    DJIKey(DJIKeyInfo<T> keyInfo, int componentIndex) {
        this.keyInfo = keyInfo;
        this.componentIndex = componentIndex;
    }

    public DJIKeyInfo<T> getKeyInfo() {
        return keyInfo;
    }

    public int getComponentIndex() {
        return componentIndex;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DJIKey<?> key && key.keyInfo == keyInfo && key.componentIndex == componentIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(keyInfo), componentIndex);
    }

    @Override
    public String toString() {
        return keyInfo + "[" + componentIndex + "]";
    }

    /** An action of the main component: performing it may change the values of other keys. */
    public static final class ActionKey<P, R> {
        private final DJIActionKeyInfo<P, R> keyInfo;

        ActionKey(DJIActionKeyInfo<P, R> keyInfo) {
            this.keyInfo = keyInfo;
        }

        public DJIActionKeyInfo<P, R> getKeyInfo() {
            return keyInfo;
        }

        @Override
        public String toString() {
            return keyInfo.toString();
        }
    }
}
