/* Stand-in for the DJI Mobile SDK v5: makes keys from key descriptions. */
package dji.sdk.keyvalue.key;

public final class KeyTools {
    private KeyTools() {
    }

    public static <T> DJIKey<T> createKey(DJIKeyInfo<T> keyInfo) {
        return createKey(keyInfo, 0);
    }

    public static <T> DJIKey<T> createKey(DJIKeyInfo<T> keyInfo, int componentIndex) {
        return new DJIKey<>(keyInfo, componentIndex);
    }

    public static <P, R> DJIKey.ActionKey<P, R> createKey(DJIActionKeyInfo<P, R> keyInfo) {
        return new DJIKey.ActionKey<>(keyInfo);
    }
}
