/* Stand-in for the DJI Mobile SDK v5: the description of a value key (component and name); each
   constant in the *Key holders is one instance, so identity is equality. */
package dji.sdk.keyvalue.key;

public class DJIKeyInfo<T> {
    private final String component;
    private final String name;

    public DJIKeyInfo(String component, String name) {
        this.component = component;
        this.name = name;
    }

    @Override
    public String toString() {
        return component + "." + name;
    }
}
