/* Stand-in for the DJI Mobile SDK v5: the key manager, an in-memory store of key values (one per
   key and component index) with listeners. The device's values come from ConnectedAircraft and
   from the other managers; actions are run by ConnectedAircraft. */
package dji.v5.manager;

import dji.sdk.keyvalue.key.DJIKey;
import dji.v5.common.callback.CommonCallbacks;
import dji.v5.common.callback.Completion;
import dji.v5.common.error.IDJIError;
import dji.v5.manager.interfaces.IKeyManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class KeyManager implements IKeyManager {
    private static final KeyManager INSTANCE = new KeyManager();

    private final Map<DJIKey<?>, Object> values = new HashMap<>();
    private final Map<DJIKey<?>, List<Registration>> listeners = new HashMap<>();

    private record Registration(Object holder, CommonCallbacks.KeyListener<?> listener) {
    }

    public static KeyManager getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized <T> void listen(DJIKey<T> key, Object holder, CommonCallbacks.KeyListener<T> listener) {
        listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(new Registration(holder, listener));
    }

    @Override
    public synchronized void cancelListen(DJIKey<?> key, Object holder) {
        List<Registration> registrations = listeners.get(key);
        if (registrations != null) registrations.removeIf(r -> r.holder() == holder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getValue(DJIKey<T> key) {
        return (T) values.get(key);
    }

    /** The aircraft refuses a value out of the range its rules give (see ConnectedAircraft.check). */
    @Override
    public <T> void setValue(DJIKey<T> key, T value, CommonCallbacks.CompletionCallback callback) {
        IDJIError error = ConnectedAircraft.check(key, value);
        if (error == null) store(key, value);
        Completion.answer(callback, error);
    }

    @Override
    public <P, R> void performAction(DJIKey.ActionKey<P, R> key, CommonCallbacks.CompletionCallbackWithParam<R> callback) {
        ConnectedAircraft.perform(key, callback);
    }

    /** Stores the value and tells the key's listeners, outside the lock, when it changed. */
    @SuppressWarnings("unchecked")
    <T> void store(DJIKey<T> key, T value) {
        T old;
        List<Registration> toCall;
        synchronized (this) {
            old = (T) values.put(key, value);
            if (Objects.equals(old, value)) return;
            toCall = new ArrayList<>(listeners.getOrDefault(key, List.of()));
        }
        for (Registration registration : toCall) {
            ((CommonCallbacks.KeyListener<T>) registration.listener()).onValueChange(old, value);
        }
    }

    /** Forgets every value (the listeners stay), as before a device connects. */
    synchronized void clear() {
        values.clear();
    }
}
