/* Stand-in for the DJI Mobile SDK v5: reads, sets and listens to key values and performs actions. */
package dji.v5.manager.interfaces;

import dji.sdk.keyvalue.key.DJIKey;
import dji.v5.common.callback.CommonCallbacks;

public interface IKeyManager {
    /** The listener is called on each change of the key's value, until cancelListen with the same holder. */
    <T> void listen(DJIKey<T> key, Object holder, CommonCallbacks.KeyListener<T> listener);

    void cancelListen(DJIKey<?> key, Object holder);

    /** The current value, or null while the key has none. */
    <T> T getValue(DJIKey<T> key);

    <T> void setValue(DJIKey<T> key, T value, CommonCallbacks.CompletionCallback callback);

    <P, R> void performAction(DJIKey.ActionKey<P, R> key, CommonCallbacks.CompletionCallbackWithParam<R> callback);
}
