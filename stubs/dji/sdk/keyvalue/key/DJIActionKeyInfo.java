/* Stand-in for the DJI Mobile SDK v5: the description of an action key taking P and giving R. */
package dji.sdk.keyvalue.key;

public class DJIActionKeyInfo<P, R> {
    private final String component;
    private final String name;

    public DJIActionKeyInfo(String component, String name) {
        this.component = component;
        this.name = name;
    }

    @Override
    public String toString() {
        return component + "." + name;
    }
}
