/* Stand-in for the DJI Mobile SDK v5: the parameter and result of actions that carry none. */
package dji.sdk.keyvalue.value.common;

public final class EmptyMsg {
    @Override
    public String toString() {
        return "EmptyMsg";
    }
}
